/*
 * Shows a title-less dialog with an editable copy of a text, so the user can select part or all of
 * it and put it on the clipboard. abrirDialogo builds the view and wires the select-all, copy,
 * close and copy-icon controls. The dialog is stored in the static dialogo field, which every
 * listener dismisses and each new call replaces. The copy icon just triggers the copy button.
 */
package com.welvovel.tablon.anuncios.utils;

import android.app.Activity;
import android.app.Dialog;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.R;

/** Dialogo copiar texto de la app*/
public class DialogoCopiarTexto 
{
	public static Dialog dialogo;
	
	public static void abrirDialogo(final Activity ctx, String texto)
	{
		String textoMostrado = texto;//mostrado
		// For any activity whose class name lacks VerMensajePrivado, the first 13 characters are
		// dropped, so text passed from those screens must be at least 13 characters long.
		if(!ctx.getClass().toString().contains("VerMensajePrivado"))//quitar los 13 primeros caracteres
		{
			textoMostrado = texto.substring(13);
		}
		
		//crear dialogo
		dialogo = new Dialog(ctx, R.style.customDialog);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);

		//vista
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialogocopiartexto, (ViewGroup)ctx.findViewById(R.id.layout1)); 
		
		//texto
		final EditText edTx = (EditText) layout.findViewById(R.id.editText);
		edTx.setText(textoMostrado);
		
		//boton todos
		((Button) layout.findViewById(R.id.botonTodos)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				edTx.setSelection(0, edTx.length());
			}
		});
		
		//boton copiar
		((Button) layout.findViewById(R.id.botonCopiar)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				//copiar lo que hay seleccionado
				String texto = edTx.getText().toString();
				try
				{
					// When the selection was made backwards its start exceeds its end and
					// substring throws, so the catch retries with the ends swapped; for example,
					// start 8 and end 3 copy characters 3 to 7.
					texto = texto.substring(edTx.getSelectionStart(), edTx.getSelectionEnd());
				}
				catch (Exception e) 
				{
					texto = texto.substring(edTx.getSelectionEnd(), edTx.getSelectionStart());
				}
				
				//copiar a clipboard
				ClipboardManager clip = (ClipboardManager)ctx.getSystemService(ctx.CLIPBOARD_SERVICE);
				clip.setText(texto);
				
				//cerrar teclado
				InputMethodManager in = (InputMethodManager) ctx.getSystemService(ctx.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(edTx.getWindowToken(), 0);
				
				Toast.makeText(ctx, ctx.getString(R.string.texto_copiado), Toast.LENGTH_SHORT).show();
				
				// Dismisses whichever dialog the static field holds at click time, which is the
				// most recently opened one.
				dialogo.dismiss();
			}
		});
		
		//imagen cerrar
		((ImageView) layout.findViewById(R.id.imCerrar)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				//cerrar teclado
				InputMethodManager in = (InputMethodManager) ctx.getSystemService(ctx.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(edTx.getWindowToken(), 0);
				
				dialogo.dismiss();
			}
		});
		
		//imagen copiar
		((ImageView) layout.findViewById(R.id.imCopiar)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				((Button) layout.findViewById(R.id.botonCopiar)).performClick();
			}
		});
		
		dialogo.setContentView(layout);
		dialogo.show();
	}
	
}
