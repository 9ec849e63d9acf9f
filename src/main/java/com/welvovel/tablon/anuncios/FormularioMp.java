/*
 * Composes and sends a private message, in one of three modes chosen by the launching intent's
 * extras. With idOrigen it is a reply to an ad or to another message, and the original text is
 * shown. With idDestinatario the recipient nick is looked up in the local datoscontacto table, or
 * downloaded and cached there. With neither, the recipient box autocompletes from locally stored
 * nicks. Sending checks the recipient, posts through GestorServidor, stores a copy in the local
 * mensajes table and opens BuzonMensPriv. The baseDatos field is reopened by each abrirBaseDatos
 * call and closed by whoever opened it, so database steps must not overlap.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormularioMp extends Activity {

	/**
	 * Holds whichever connection abrirBaseDatos opened last; each user closes it after its own
	 * queries or inserts.
	 */
	private SQLiteDatabase baseDatos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.formulariomp);
		
		MainActivity.validarActivityUsuario(this);

		// Every branch below calls methods on extras directly, so this screen needs to be started
		// with a non-null extras bundle.
		final Bundle extras = getIntent().getExtras();
		
		Button button = (Button) findViewById(R.id.botonHome);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(FormularioMp.this, MenuPrincipal.class));
				finish();
			}
		});
		
		((Button) findViewById(R.id.botonEnviar)).setEnabled(false);
		
		// In reply or fixed-recipient mode the recipient box stays locked; the worker thread fills
		// it with the resolved nick later.
		if(extras.containsKey("idOrigen") || extras.containsKey("idDestinatario")){
			((EditText) findViewById(R.id.autoCompleteDestino)).setEnabled(false);
		}
			
		// The worker first builds mens (the original text) or the autocomplete list, then resolves
		// nickAux, and finally applies everything in one runOnUiThread block that also enables
		// sending.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String mens = "";				
				if (extras.containsKey("idOrigen")) {
					// The string extra tipo picks the source: "anuncio" fetches an ad; any other
					// value fetches a private message. For example, texto "Bici", precio "50",
					// categoria "Deportes" and subcategoria "Ciclismo" give "Bici - $50 - Deportes
					// / Ciclismo".
					if (extras.getString("tipo").equals("anuncio")) {
						JSONObject obj = GestorServidor.getAnuncio(extras.getInt("idOrigen"));
						if (obj != null) {
							try {
								mens = obj.getString("texto") + " - $"
										+ obj.getString("precio") + " - "
										+ obj.getString("categoria") + " / "
										+ obj.getString("subcategoria");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						JSONObject obj = GestorServidor.getMensajePrivado(extras.getInt("idOrigen"));
						if (obj != null) {
							try {
								mens = obj.getString("asunto");
								// Subject and body are joined as subject, a period, two spaces and
								// the body; a JSONException on texto leaves only the subject.
								mens = mens.concat(".  " + obj.getString("texto"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					// Free-recipient mode: every stored nick, sorted, becomes the autocomplete
					// source. The adapter is handed to the view through post so it is attached on
					// the UI thread.
					if (abrirBaseDatos()) {
						Cursor c = baseDatos.rawQuery(
								"SELECT nick " +
								"FROM datoscontacto " +
								"ORDER BY nick",
								null);
						if (c.moveToFirst()) {
							// The array is sized from the cursor count and filled in cursor order,
							// so it holds exactly one entry per row.
							String[] nicks = new String[c.getCount()];
							int i = 0;
							do {
								nicks[i++] = c.getString(0);
							} while (c.moveToNext());
							final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									FormularioMp.this,
									android.R.layout.simple_list_item_1, nicks);
							((AutoCompleteTextView) findViewById(R.id.autoCompleteDestino)).post(new Runnable(){

								@Override
								public void run() {
									((AutoCompleteTextView) findViewById(R.id.autoCompleteDestino)).setAdapter(adapter);
									((AutoCompleteTextView) findViewById(R.id.autoCompleteDestino)).setEnabled(true);
								}
							});
							
						}
						((AutoCompleteTextView) findViewById(R.id.autoCompleteDestino)).post(new Runnable(){

							@Override
							public void run() {
								((AutoCompleteTextView) findViewById(R.id.autoCompleteDestino)).setEnabled(true);							
							}});
						c.close();
						baseDatos.close();
					}
					((Button) findViewById(R.id.botonEnviar)).post(new Runnable() {
						@Override
						public void run() {
							((Button) findViewById(R.id.botonEnviar)).setEnabled(true);
						}						
					});
				}
				
				final String mensF = mens;
				
				String nickAux = "";
				
				// Resolves the fixed recipient's nick locally first. On a miss it downloads the
				// user's data, inserts a datoscontacto row and uses the downloaded nick, so the
				// next lookup is local. If it stays empty, the locked box shows nothing.
				if (extras.containsKey("idDestinatario")) {
					if (abrirBaseDatos()) {
						Cursor c = baseDatos.rawQuery(
								"SELECT nick FROM datoscontacto WHERE idusuario="
								+ extras.getInt("idDestinatario"),
								null);
						if (c.moveToFirst()) {
							nickAux = c.getString(0);
							c.close();
						}else{
							c.close();
							JSONArray datos = GestorServidor.descargarDatosUsuario(extras.getInt("idDestinatario"));
							if(datos != null && datos.length() > 0){
								try {
									JSONObject json = datos.getJSONObject(0);
									ContentValues nuevoRegistro = new ContentValues();
									nuevoRegistro.put("idusuario", json.getInt("idusuario"));
									nuevoRegistro.put("nombre", json.getString("nombre"));
									nuevoRegistro.put("direccion", json.getString("direccion"));
									nuevoRegistro.put("email", json.getString("email"));
									nuevoRegistro.put("telefono", json.getString("telefono"));
									nuevoRegistro.put("nick", json.getString("nick"));
									nickAux = json.getString("nick");
									baseDatos.insert("datoscontacto", null, nuevoRegistro);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						baseDatos.close();
					}
				}
				
				final String nickF = nickAux;
				
				// The send button is enabled here in every mode, and the recipient text is set to
				// nickF, which is empty unless idDestinatario was resolved. The original text
				// panel appears only when mensF is non-empty.
				runOnUiThread(new Runnable(){

							@Override
							public void run() {
								((Button) findViewById(R.id.botonEnviar)).setEnabled(true);
								
								if (extras.containsKey("idOrigen") || extras.containsKey("idDestinatario")) {
									((EditText) findViewById(R.id.editAsunto)).requestFocus();
								}
								
								((EditText) findViewById(R.id.autoCompleteDestino)).setText(nickF);

								if(!mensF.equals("")){
									((TextView) findViewById(R.id.textMensOrig)).setText(mensF);
									((TextView) findViewById(R.id.textMensOrig)).setVisibility(View.VISIBLE);
									((TextView) findViewById(R.id.tituloEnRespuesta)).setVisibility(View.VISIBLE);
								}
							}							
				});						
			}
		}).start();
				
		Button btnEnviar = (Button) findViewById(R.id.botonEnviar);
		btnEnviar.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				final ProgressDialog pDialog = ProgressDialog.show(
						FormularioMp.this, getString(R.string.espere),
						getString(R.string.enviando_mp), true, false);
				new Thread(new Runnable(){

					@Override
					public void run() {
						// The recipient must exist on the server and must not be the user's own
						// nick; otherwise nothing is sent and usuario_no_existe is shown.
						String dest = ((EditText) findViewById(R.id.autoCompleteDestino)).getText().toString();
						if(GestorServidor.existeUsuario(dest) && !dest.equals(Preferencias.getUser(FormularioMp.this))){							
							String asunto = ((EditText) findViewById(R.id.editAsunto)).getText().toString();
							// Line breaks in the subject become spaces, keeping it on one line.
							asunto = asunto.replaceAll("\n", " ");
							String texto = ((EditText) findViewById(R.id.editMensaje)).getText().toString();
							int idemisor = Preferencias.getId(getApplicationContext());
							
							int idOrigen = 0;
							// tipo codes: 0 for a new message, 1 for a reply to an ad, 2 for a
							// reply to a private message; idOrigen stays 0 without an origin.
							int tipo = 0;
							
							Bundle extras = getIntent().getExtras();
							if(extras.containsKey("idOrigen")){
								if (extras.getString("tipo").equals("anuncio")) {
									tipo = 1;
								} else {
									tipo = 2;
								}
									
								idOrigen = extras.getInt("idOrigen");
							}
							// Date.getTimezoneOffset returns minutes to add to local time to reach
							// UTC, so the sum shifts the clock to UTC. At UTC+2 the offset is
							// -120, and a local 14:30 is sent as 12:30. Fields are not
							// zero-padded, so hour 9 and minute 5 give "9:5".
							Date date = new Date();
							long miliActual = date.getTime();
							long miliAux = date.getTimezoneOffset() * 60 * 1000;
							miliActual = miliActual + miliAux;
							date = new Date(miliActual);
							String hora = date.getHours() + ":" + date.getMinutes();
							String fecha = (date.getYear() + 1900) + "-"
									+ (date.getMonth() + 1) + "-" + date.getDate();
							
							int idMP = GestorServidor.enviarMensajePrivado(idemisor, dest, texto, asunto, idOrigen, tipo, hora, fecha);								
							
							// -1 means the server refused the message (toast mp_bloqueado); any
							// other value is the new message id, reused as the local row id.
							if(idMP != -1){
								// Called before abrirBaseDatos because it opens and closes
								// baseDatos itself. Calling it after the open would replace the
								// connection and close it before the insert.
								final int idDest = procesarDestinatario(dest);
								if(abrirBaseDatos()){
									ContentValues nuevoRegistro = new ContentValues();
									nuevoRegistro.put("id", idMP);
									nuevoRegistro.put("idemisor", idemisor);
									nuevoRegistro.put("idreceptor", idDest);
									nuevoRegistro.put("texto", texto);
									nuevoRegistro.put("asunto", asunto);
									nuevoRegistro.put("idanterior", idOrigen);
									// Stored as leido 10, 11 or 12 for the three tipo codes above.
									tipo = tipo + 10;
									nuevoRegistro.put("leido", tipo);
									nuevoRegistro.put("fecha", fecha);
									nuevoRegistro.put("hora", hora);
									baseDatos.insert("mensajes", null, nuevoRegistro);
									baseDatos.close();
								}
								runOnUiThread(new Runnable() {									
									@Override
									public void run() {
										pDialog.dismiss();
										Toast.makeText(getApplicationContext(),
												getString(R.string.mp_enviado),
												Toast.LENGTH_SHORT).show();
										startActivity(new Intent(
												FormularioMp.this,
												BuzonMensPriv.class));
										finish();										
									}
								});
								
							}else{
								runOnUiThread(new Runnable() {									
									@Override
									public void run() {
										pDialog.dismiss();
										Toast.makeText(getApplicationContext(),
												getString(R.string.mp_bloqueado),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}else{
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									pDialog.dismiss();
									Toast.makeText(FormularioMp.this, getString(R.string.usuario_no_existe),
											Toast.LENGTH_LONG).show();
								}			
							});
						}
					}
				}).start();				
			}			
		});
		
		Button btnMp = (Button) findViewById(R.id.botonMp);
		btnMp.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FormularioMp.this, BuzonMensPriv.class));
				finish();
			}			
		});
		
		//Publicidad
		AdView adView = (AdView) findViewById(R.id.adView);
		adView.setVerticalGravity(Gravity.BOTTOM);
		adView.setHorizontalGravity(Gravity.RIGHT);
		AdRequest publi = new AdRequest();
		adView.loadAd(publi);
		
	}
	
	@Override
	public void onBackPressed(){
		// Back follows the extras: an ad reply goes to MenuPrincipal, and a message reply reopens
		// that message via idMp. A usuariosGrupo launch returns to UsuariosGrupo with its group
		// extras, where tipo is read as an int. Anything else goes to BuzonMensPriv.
		Bundle extras = getIntent().getExtras();
		
		if(extras.containsKey("idOrigen")){
			if(extras.getString("tipo").equals("anuncio")){
				startActivity(new Intent(this, MenuPrincipal.class));
				finish();
			}else{
				Intent intent = new Intent(this, VerMensajePrivado.class);
				intent.putExtra("idMp", extras.getInt("idOrigen"));
				startActivity(intent);
				finish();
			}
		}else{
			if(extras.getBoolean("usuariosGrupo")){
				Intent intent = new Intent(this, UsuariosGrupo.class);
				intent.putExtra("idGrupo", extras.getInt("idGrupo"));
				intent.putExtra("creador", extras.getBoolean("creador"));
				intent.putExtra("tipo", extras.getInt("tipo"));
				startActivity(intent);
				finish();
			}else{
				startActivity(new Intent(this, BuzonMensPriv.class));
				finish();
			}
		}
		
	}
	
	/**
	 * Returns the local idusuario for the nick. On a miss it downloads the user, caches a
	 * datoscontacto row and returns the server id; it returns 0 if neither source has the user.
	 * The connection is closed on every path that opened it, including a JSONException.
	 */
	private int procesarDestinatario(String nick){
		int idUsuario = 0;
		if (abrirBaseDatos()) {
			Cursor c = baseDatos
					.rawQuery(
							"SELECT idusuario FROM datoscontacto WHERE nick=?",
							new String[] { nick });
			if (c.moveToFirst()) {
				idUsuario = c.getInt(0);
				c.close();
				baseDatos.close();
			}else{
				c.close();
				JSONArray datos = GestorServidor.descargarDatosUsuario(nick);
				if(datos != null && datos.length() > 0){
					try {
						JSONObject json = datos.getJSONObject(0);
						ContentValues nuevoRegistro = new ContentValues();
						nuevoRegistro.put("idusuario", json.getInt("idusuario"));
						nuevoRegistro.put("nombre", json.getString("nombre"));
						nuevoRegistro.put("direccion", json.getString("direccion"));
						nuevoRegistro.put("email", json.getString("email"));
						nuevoRegistro.put("telefono", json.getString("telefono"));
						nuevoRegistro.put("nick", json.getString("nick"));
						baseDatos.insert("datoscontacto", null, nuevoRegistro);
						baseDatos.close();
						return json.getInt("idusuario");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				baseDatos.close();
			}
		}
		return idUsuario;
	}
	
	private boolean abrirBaseDatos() {
		// A new helper on every call, always for database "DBTablon" at version 1.
		BaseDatosLocal baseDatosHelper = new BaseDatosLocal(this, "DBTablon",
				null, 1);
		baseDatos = baseDatosHelper.getWritableDatabase();

		if (baseDatos != null) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2 and 3 must match the case labels in onOptionsItemSelected.
		menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.cerrar_sesion));
		menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.salir));
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog.Builder build = null;
		switch (item.getItemId()) {
		case 2:// cerrar sesion
			build = new AlertDialog.Builder(this);
			build.setTitle(getString(R.string.cerrarsesiontit));
			build.setMessage(getString(R.string.cerrarsesionmens));
			build.setPositiveButton(getString(R.string.si),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Logging out clears the session and empties favoritos, datoscontacto
							// and mensajes, leaving no cached rows from this account.
							Preferencias.cerrarSesion(FormularioMp.this);
							if(abrirBaseDatos()){
								baseDatos.execSQL("DELETE FROM favoritos");
								baseDatos.execSQL("DELETE FROM datoscontacto");
								baseDatos.execSQL("DELETE FROM mensajes");
								baseDatos.close();
							}							
							dialog.dismiss();
							finish();
						}
					});
			build.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			build.create().show();
			break;
		case 3:// salir
			build = new AlertDialog.Builder(this);						
			build.setMessage(getString(R.string.confirmacion_salir));
			build.setPositiveButton(getString(R.string.si),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Exit only finishes this activity; no session or database state is
							// touched.
							finish();
						}
					});
			build.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			build.create().show();
			break;
		}
		return true;
	}
}
