/*
 * Loads the signed-in user's profile from the server into the form and lets them change their
 * nick, contact details, city and province, and optionally their password. The server load runs on
 * a worker thread and fills the fields back on the UI thread. The Modificar button also runs on a
 * worker thread: guardarCambios validates the input, checks nick availability, pushes changes to
 * the server, mirrors them into Preferencias, and on success returns to MenuPrincipal. On failure
 * it sets errores, and the UI thread shows that text in a toast. Home and Back both go to
 * MenuPrincipal and close this screen.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Md5Encrip;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfiguracionUsuario extends Activity {
	/**
	 * Written by guardarCambios on the worker thread just before it returns false, then read by
	 * the UI-thread runnable for the toast; it is only replaced on the next failure, never
	 * cleared.
	 */
	private String errores = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configusuario);
		
		// Starts the asynchronous load while the listeners below are still being attached; its
		// non-cancelable dialog blocks input until the fields are filled.
		cargarFormulario();
		
		CheckBox cb = (CheckBox) findViewById(R.id.cbPass);
		// The same checkbox state later picks the branch in guardarCambios, so the hidden password
		// fields are ignored whenever it is unchecked.
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean arg1) {
				if(checkBox.isChecked()){
					findViewById(R.id.layoutPass).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.layoutPass).setVisibility(View.GONE);
				}			
			}			
		});

		Button btnModificar = (Button) findViewById(R.id.botonModificar);
		btnModificar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final ProgressDialog pDialog = ProgressDialog.show(
						ConfiguracionUsuario.this, null, getString(R.string.espere),
						true, false);
				new Thread(new Runnable() {
					public void run() {
						// guardarCambios makes network calls, so it runs off the main thread;
						// dismissing the dialog, toasting and navigating must go back through
						// runOnUiThread.
						if (guardarCambios()) {
							runOnUiThread(new Runnable() {
								public void run() {
									pDialog.dismiss();
									Intent intent = new Intent(ConfiguracionUsuario.this,
											MenuPrincipal.class);
									startActivity(intent);
									finish();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									pDialog.dismiss();
									Toast.makeText(ConfiguracionUsuario.this, errores, Toast.LENGTH_LONG).show();
								}
							});
						}

					}
				}).start();
			}
		});

		Button btnHome = (Button) findViewById(R.id.botonHome);
		btnHome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ConfiguracionUsuario.this, MenuPrincipal.class);
				startActivity(intent);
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
	
	public void onBackPressed(){
		startActivity(new Intent(this, MenuPrincipal.class));
		finish();
	}
	
	
	/**
	 * Returns true only if every step succeeds; the first failure sets errores and returns false,
	 * and earlier server updates or saved preferences stay as they are. Password branch: the
	 * current password must match, the new pair must be equal, a changed nick must be free, then
	 * modificarUsuario. Other branch: contacts the server only when the nick changed. Both then
	 * send contact data.
	 */
	private boolean guardarCambios(){
		CheckBox cb = (CheckBox) findViewById(R.id.cbPass);
		if(cb.isChecked()){
			// Hashes the typed current password with Md5Encrip.encriptaEnMD5 and compares it with
			// the stored value, so a wrong entry stops before any server call.
			if(!Preferencias.getPass(this).equals(Md5Encrip.encriptaEnMD5(((EditText)findViewById(R.id.editPassAct)).getText().toString()))){
				errores = getString(R.string.pass_incorrecto);
				return false;				
			}
			
			String pass1 = ((EditText)findViewById(R.id.editPass1)).getText().toString();
			String pass2 = ((EditText)findViewById(R.id.editPass2)).getText().toString();
			// Exact string comparison, so two empty fields count as matching.
			if(!pass1.equals(pass2)){
				errores = getString(R.string.error_pass);
				return false;	
			}
			
			String user = ((EditText)findViewById(R.id.editUser)).getText().toString();			
			// An unchanged nick skips the existence check, because the server would report the
			// user's own nick as taken.
			if(!user.equals(Preferencias.getUser(this))){
				if(GestorServidor.existeUsuario(user)){
					errores = getString(R.string.error_user);
					return false;
				}
				if(!GestorServidor.modificarUsuario(Preferencias.getId(this), user, Md5Encrip.encriptaEnMD5(pass1))){
					errores = getString(R.string.error_servidor);
					return false;
				}
				// Local credentials are overwritten only after the server accepted the change,
				// keeping preferences in step with the server.
				Preferencias.guardarDatos(this, user, Md5Encrip.encriptaEnMD5(pass1));
			}else{
				if(!GestorServidor.modificarUsuario(Preferencias.getId(this), user, Md5Encrip.encriptaEnMD5(pass1))){
					errores = getString(R.string.error_servidor);
					return false;
				}
				Preferencias.guardarDatos(this, user, Md5Encrip.encriptaEnMD5(pass1));
			}
		}else{
			String user = ((EditText)findViewById(R.id.editUser)).getText().toString();			
			if(!user.equals(Preferencias.getUser(this))){
				if(GestorServidor.existeUsuario(user)){
					errores = getString(R.string.error_user);
					return false;
				}
				// Without a password change, the stored password value is sent back unchanged
				// together with the new nick.
				if(!GestorServidor.modificarUsuario(Preferencias.getId(this), user, Preferencias.getPass(this))){
					errores = getString(R.string.error_servidor);
					return false;
				}
				Preferencias.guardarDatos(this, user);
			}
		}
		
		// Contact fields are sent on every successful path, whether or not the nick or password
		// changed.
		String direccion = ((EditText)findViewById(R.id.editDireccion)).getText().toString();
		String telefono = ((EditText)findViewById(R.id.editTelef)).getText().toString();
		String email = ((EditText)findViewById(R.id.editEmail)).getText().toString();
		String nombre = ((EditText)findViewById(R.id.editNombre)).getText().toString();
		
		if(!GestorServidor.modificarDatosUsuario(Preferencias.getId(this), nombre, direccion, telefono, email)){
			errores = getString(R.string.error_servidor);
			return false;
		}
		
		String ciudad = ((EditText) findViewById(R.id.editCiudad)).getText().toString();
		String provincia = ((EditText) findViewById(R.id.editProvincia)).getText().toString();
		
		// City and province are only stored locally; no server call carries them.
		Preferencias.guardarCiudadProvincia(this, ciudad, provincia);
		return true;
	}
	
	private void cargarFormulario(){
		final ProgressDialog pDialog = ProgressDialog.show(
				this, null, getString(R.string.espere),
				true, false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				final JSONArray datos = GestorServidor.descargarDatosUsuario(Preferencias.getId(ConfiguracionUsuario.this));
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						// A null or empty result leaves the fields blank, but the dialog is still
						// dismissed. A JSONException midway leaves the fields set before it
						// filled.
						if(datos != null && datos.length() > 0){
							try {
								JSONObject json = datos.getJSONObject(0);
								((EditText)findViewById(R.id.editUser)).setText(Preferencias.getUser(ConfiguracionUsuario.this));								
								((EditText)findViewById(R.id.editNombre)).setText(json.getString("nombre"));
								((EditText)findViewById(R.id.editDireccion)).setText(json.getString("direccion"));
								((EditText)findViewById(R.id.editEmail)).setText(json.getString("email"));
								((EditText)findViewById(R.id.editTelef)).setText(json.getString("telefono"));
								((EditText)findViewById(R.id.editCiudad)).setText(Preferencias.getCiudad(ConfiguracionUsuario.this));
								((EditText)findViewById(R.id.editProvincia)).setText(Preferencias.getProvincia(ConfiguracionUsuario.this));
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						pDialog.dismiss();
					}					
				});

			}			
		}).start();
	}
}
