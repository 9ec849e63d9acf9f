/*
 * Builds a title-less dialog from the result layout that shows a caller-supplied text and offers
 * four actions: close, open the app's store page, share a recommendation by email, and email
 * support. All wiring happens in the constructor, so a caller only creates the dialog, passes text
 * to one of the two display methods and shows it. Each action builds an Intent and launches it
 * through the Context given to the constructor, which the click listeners capture.
 */
package com.welvovel.tablon.anuncios.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvovel.tablon.anuncios.R;

public class DialogoResultado extends Dialog {

	private TextView mdTextViewResultado;
	private ImageView mdImageViewCerrar;
	private TextView mdTextViewDatosResultadocerrar;
	private ImageButton btn_damecinco;
	private Button btn_recomendar;
	private Button btn_contactar;
	Context actividad;

	public DialogoResultado(final Context context) {
		super(context);

		// The no-title feature has to be requested before setContentView, because Android rejects
		// window feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogoverresultado);

		mdTextViewResultado = (TextView) findViewById(R.id.TextViewResultado);
		mdImageViewCerrar = (ImageView) findViewById(R.id.ImageViewCerrar);
		// Looks up the same view id as the result text, so this field and mdTextViewResultado
		// refer to one TextView.
		setMdTextViewDatosResultadocerrar((TextView) findViewById(R.id.TextViewResultado));
		btn_damecinco = (ImageButton) findViewById(R.id.damecinco);
		btn_recomendar = (Button) findViewById(R.id.btn_recomendar);
		btn_contactar = (Button) findViewById(R.id.btn_contactar);

		mdImageViewCerrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btn_damecinco.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tries the market: scheme first, which a store app handles. If no activity
				// resolves it, startActivity throws and the catch retries with an http link that a
				// browser can open.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.welvovel.tablon.anuncios"));
					context.startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://market.android.com/details?id=com.welvovel.tablon.anuncios"));
					context.startActivity(intent);
				}

			}
		});
		btn_recomendar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Datos
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// Single empty-string arrays leave the recipient fields blank, so the user fills
				// them in the mail app.
				String aEmailList[] = { "" };
				String aEmailCCList[] = { "" };
				String aEmailBCCList[] = { "" };
				Uri myUri = Uri
						.parse("https://play.google.com/store/apps/details?id=com.welvovel.tablon.anuncios&feature=search_result#?t=W251bGwsMSwyLDEsImVzLnByb3llY3RvLmludGVyZXMuZ2FzdG9zIl0.");

				// Introducir los datos del email
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						aEmailList);
				emailIntent
						.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);
				emailIntent.putExtra(android.content.Intent.EXTRA_BCC,
						aEmailBCCList);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						context.getString(R.string.txsubject));
				// Html.fromHtml turns the anchor markup into a styled Spanned. Clients that keep
				// spans show the second resource string as a link to myUri, and the plain store
				// URL after it still reaches clients that drop the spans.
				emailIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								Html.fromHtml(context
										.getString(R.string.txbody1)
										+ " <a href=\""
										+ myUri
										+ "\">"
										+ context
												.getString(R.string.txbody2)
										+ "</a> https://play.google.com/store/apps/details?id=com.welvovel.tablon.anuncios"));
				emailIntent.setType("text/html");

				// The chooser with an empty title lets the user pick which app sends the message
				// instead of going straight to a default one.
				context.startActivity(Intent.createChooser(emailIntent, ""));
			}
		});
		btn_contactar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Datos email
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// Unlike the recommend action, the recipient is fixed, the type is plain text and
				// no body is set, so only the subject from resources is prefilled.
				String aEmailList[] = { "soporte@correo.example" };
				String aEmailCCList[] = { "" };
				String aEmailBCCList[] = { "" };

				// Intoducir datos del email
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						aEmailList);
				emailIntent
						.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);
				emailIntent.putExtra(android.content.Intent.EXTRA_BCC,
						aEmailBCCList);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						context.getString(R.string.txsubject2));
				emailIntent.setType("text/plain");

				context.startActivity(Intent.createChooser(emailIntent, ""));
			}
		});
	}

	/**
	 * Parses cadenaPintar as HTML, so tags become formatting; mostrarResultado below shows the
	 * same string literally, tags included.
	 */
	public void mostrarResultadoconhtml(String cadenaPintar) {
		mdTextViewResultado.setText(Html.fromHtml(cadenaPintar));
	}

	public void mostrarResultado(String cadenaPintar) {
		mdTextViewResultado.setText(cadenaPintar);
	}

	public void setMdTextViewDatosResultadocerrar(TextView mdTextViewDatosResultadocerrar) {
		this.mdTextViewDatosResultadocerrar = mdTextViewDatosResultadocerrar;
	}

	public TextView getMdTextViewDatosResultadocerrar() {
		return mdTextViewDatosResultadocerrar;
	}

}
