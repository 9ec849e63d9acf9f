/*
 * Screen for writing a new classified ad or editing a saved one, optionally posted to a joined
 * group. onCreate fills the category, subcategory and group spinners from the local SQLite
 * database, each helper opening and closing its own connection through abrirBaseDatos, and, when
 * an ad id arrives in the extras, preloads the form from the favoritos row. Pressing send runs a
 * worker thread that checks the text against the server's offensive word list and the daily ad
 * limit, then creates or modifies the ad on the server and mirrors the returned record into
 * favoritos. Results go back through runOnUiThread, and onBackPressed picks the next screen from
 * the extras and goToGroups.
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Categoria;
import com.welvovel.tablon.anuncios.utils.Grupo;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltaMensaje extends Activity{

	/**
	 * Daily cap on new ads. It is compared against both the server count and the locally stored
	 * counter, so either one reaching 2 blocks a third ad.
	 */
	private static final int ANUNCIOS_POR_DIA = 2;
	
	/**
	 * Shared connection that every abrirBaseDatos call replaces; each user closes it when done, so
	 * it is only usable between an open and its matching close.
	 */
	private SQLiteDatabase baseDatos;
	/**
	 * Zero means a new ad; any other value is the favoritos id being edited, which switches
	 * sending to modificarAnuncio and the local write to an update.
	 */
	private int idAnuncio;
	/**
	 * Group id taken from the extras; getGruposUnidos also uses it to keep that group listed even
	 * when its tipo is 3.
	 */
	private int idGrupo;
	/**
	 * Set only when the ad goes to a group the user picked rather than one fixed by the extras, so
	 * that onBackPressed then opens the group ad list.
	 */
	private boolean goToGroups;
	
	public AltaMensaje(){
		idAnuncio = 0;
		idGrupo = 0;
		goToGroups = false;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.altamensajes);
		MainActivity.validarActivityUsuario(this);
		Bundle extras = getIntent().getExtras();
		// verifico si se quiere editar un anuncio antes existente
		if (extras != null) {
			// getInt yields 0 for a missing key, so extras without idAnuncio still mean a new ad.
			idAnuncio = extras.getInt("idAnuncio");
			if (idAnuncio != 0)
				((TextView) findViewById(R.id.textTitulo)).setText(getString(R.string.titulo_editar_anuncio));
			this.idGrupo = extras.getInt("idGrupo");
		}
		((Button) findViewById(R.id.botonHome)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The home button does nothing while the stored online flag is false.
				if (Preferencias.getOnline(AltaMensaje.this)){
					startActivity(new Intent(AltaMensaje.this, MenuPrincipal.class));
					finish();
				}
			}
		});
	
		ArrayList<Categoria> categs = getCategorias();
		ArrayList<Categoria> subCategs = getSubCategorias();
	
		ArrayAdapter<Categoria> adapter = new ArrayAdapter<Categoria>(this, android.R.layout.simple_spinner_item, categs);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((EditText) findViewById(R.id.editCiudad)).setText(Preferencias.getCiudad(this));
		((EditText) findViewById(R.id.editProvincia)).setText(Preferencias.getProvincia(this));
		((Spinner) findViewById(R.id.spinnerCateg)).setAdapter(adapter);
		
		// Built before the checkbox listener and the preselection below, because both read the
		// adapter's count.
		final ArrayList<Grupo> grupos = getGruposUnidos();
		final ArrayAdapter<Grupo> adapGrupos = new ArrayAdapter<Grupo>(this, android.R.layout.simple_spinner_item, grupos);
		adapGrupos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner spGrupos = ((Spinner) findViewById(R.id.spinnerGrupos));
		spGrupos.setAdapter(adapGrupos);
		
		((CheckBox) findViewById(R.id.cbPublicarEnGrupo)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					// Checking the box with no joined groups is undone at once and a toast
					// explains why, so the group spinner is never shown empty.
					if (adapGrupos.getCount() > 0){
						spGrupos.setVisibility(View.VISIBLE);
					} else {
						buttonView.setChecked(false);
						Toast.makeText(AltaMensaje.this, getString(R.string.no_hay_grupos), Toast.LENGTH_SHORT).show();
					}
				} else {
					spGrupos.setVisibility(View.GONE);
				}
			}
		});
		
		// A caller that passes idGrupo fixes the group choice: a positive id preselects and locks
		// that group, while zero or less with no groups shows a toast and leaves. In both cases
		// the checkbox is forced on and disabled.
		if (extras != null && extras.containsKey("idGrupo")){
			int idGrupo = extras.getInt("idGrupo");
			if (idGrupo > 0){
				// The position is looked up with a Grupo built from the id alone, so the match
				// depends on how Grupo compares instances.
				spGrupos.setSelection(adapGrupos.getPosition(new Grupo(idGrupo)));
				spGrupos.setEnabled(false);
			} else {
				if(adapGrupos.getCount() == 0){
					Toast.makeText(this, getString(R.string.no_hay_grupos), Toast.LENGTH_SHORT).show();
					onBackPressed();
				}
			}
			((CheckBox) findViewById(R.id.cbPublicarEnGrupo)).setChecked(true);
			((CheckBox) findViewById(R.id.cbPublicarEnGrupo)).setEnabled(false);
		}
	
		ArrayAdapter<Categoria> adapterSubCateg = new ArrayAdapter<Categoria>(this, android.R.layout.simple_spinner_item, subCategs);
		adapterSubCateg.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) findViewById(R.id.spinnerSubCateg)).setAdapter(adapterSubCateg);
		
		// Column indexes follow the favoritos layout: 1 category, 2 subcategory, 3 price, 4 text,
		// 5 show-data flag, 9 city, 10 province, 11 group id. The cursor and connection are closed
		// before any later helper reopens the database.
		if (idAnuncio != 0 && abrirBaseDatos()){
			// Selecciono el registro necesitado
			Cursor cursorAnuncio = baseDatos.rawQuery("SELECT * FROM favoritos WHERE id="+idAnuncio, null);
			if (cursorAnuncio.moveToFirst()) {
		    	((EditText) findViewById(R.id.editPrecio)).setText(cursorAnuncio.getString(3));
		    	((EditText) findViewById(R.id.editMensaje)).setText(cursorAnuncio.getString(4));
		    	((Spinner) findViewById(R.id.spinnerCateg)).setSelection(adapter.getPosition(new Categoria(cursorAnuncio.getInt(1), "")));
		    	((Spinner) findViewById(R.id.spinnerSubCateg)).setSelection(adapterSubCateg.getPosition(new Categoria(cursorAnuncio.getInt(2), "")));
		    	((EditText) findViewById(R.id.editCiudad)).setText(cursorAnuncio.getString(9));
		    	((EditText) findViewById(R.id.editProvincia)).setText(cursorAnuncio.getString(10));
		    	// A nonzero group id checks the box, which through the listener shows the group
		    	// spinner when groups exist.
		    	if(cursorAnuncio.getInt(11) != 0){
		    		((CheckBox) findViewById(R.id.cbPublicarEnGrupo)).setChecked(true);
		    		spGrupos.setSelection(adapGrupos.getPosition(new Grupo(cursorAnuncio.getInt(11))));
		    	}
		    	if (cursorAnuncio.getInt(5) == 0)
		    		((CheckBox) findViewById(R.id.checkBoxMostrarDatos)).setChecked(false);
		    }
			cursorAnuncio.close();
			baseDatos.close();
		}
	
		((Button) findViewById(R.id.botonEnviar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Indeterminate, non-cancelable progress dialog; every exit path of the worker
				// thread dismisses it on the UI thread.
				final ProgressDialog pDialog = ProgressDialog.show(AltaMensaje.this, getString(R.string.espere), getString(R.string.enviando), true, false);
				new Thread(new Runnable() {
					public void run() {
						String texto = ((EditText) findViewById(R.id.editMensaje)).getText().toString();
						// separo el texto del mensaje en palabras
						String palabras[] = texto.split("\\s"); 
						// si no hay palabras ofensivas, se puede publicar el mensaje
						boolean valido = true;
						boolean limiteAlcanzado = false;
						
						JSONArray datos = GestorServidor.descargarPalabrasOfensivas();
						// se verifica si el array de palabras ofensivas tiene contenido
						if (datos != null && datos.length() > 0){
							try{
								//buscamos las palabras ofensivas en el mensaje
								for (int i = 0; i < datos.length(); i++){
									JSONObject json_data = datos.getJSONObject(i);
									
									for (int j = 0; j < palabras.length; j++){
										if (palabras[j].equals(json_data.getString("palabra"))){
											// se encontro una palabra prohibida, no se deja enviar el anuncio
											valido = false;
											// se hace salir de los dos for's
											i = datos.length();
											j = palabras.length;
										}
									}
								}
							} catch(Exception e){
							    e.printStackTrace();
							}
						}
						// salvo para el administrador o al editar, se comprueba el limite de anuncios por dia
						if (idAnuncio == 0 && !Preferencias.getUser(AltaMensaje.this).equals("admin") && (GestorServidor.limiteAnunciosSuperado(Preferencias.getId(AltaMensaje.this), ANUNCIOS_POR_DIA) || Preferencias.getCantAnuncios(AltaMensaje.this) >= ANUNCIOS_POR_DIA)){
							// se supero la cantidad de anuncios POR DIA
							Log.d("Anuncio bloqueado", "Se bloqueo el anuncio por alcanzar el numero de anuncios permitido");
							limiteAlcanzado = true;
						} else {
							Log.d("Anuncio validado", "Se valido el numero de anuncios enviado");
						}

						if (valido && !limiteAlcanzado){
							Log.d("Anuncio validado", "Se permitio la publicacion del anuncio");
							//todo bien hasta ahora, la publicacion del mensaje puede realizarse
							
							String precio = ((EditText) findViewById(R.id.editPrecio)).getText().toString();
							int categ = ((Categoria) ((Spinner) findViewById(R.id.spinnerCateg)).getSelectedItem()).getId();
							int subCateg = ((Categoria) ((Spinner) findViewById(R.id.spinnerSubCateg)).getSelectedItem()).getId();
							String ciudad = ((EditText) findViewById(R.id.editCiudad)).getText().toString();
							String provincia = ((EditText) findViewById(R.id.editProvincia)).getText().toString();
							
							// Local id shadows the field; 0 means the ad belongs to no group.
							int idGrupo = 0;
							if (((CheckBox) findViewById(R.id.cbPublicarEnGrupo)).isChecked()){
								Grupo grupo = ((Grupo) ((Spinner) findViewById(R.id.spinnerGrupos)).getSelectedItem());
								idGrupo = grupo.getId();
								// goToGroups is set only when the field is 0, meaning the group
								// was chosen here and not fixed by the caller.
								if (AltaMensaje.this.idGrupo == 0)
									goToGroups = true;
							}
							boolean mostrar;
							if (((CheckBox) findViewById(R.id.checkBoxMostrarDatos)).isChecked()) {
								mostrar = true;
							} else {
								mostrar = false;
							}
							
							// se sacan todos los saltos de linea
							texto = texto.replaceAll("\n", " ");
							// City and province become the new defaults before the server call, so
							// they are kept even if sending fails.
							Preferencias.guardarCiudadProvincia(AltaMensaje.this, ciudad, provincia);
							
							JSONArray mensaje;
							
							if (idAnuncio == 0) {
								// Language is sent as the three-letter ISO 639-2 code of the
								// device locale.
								mensaje = GestorServidor.enviarMensaje(Preferencias.getId(getApplicationContext()), categ, subCateg, precio, texto, mostrar, Locale.getDefault().getISO3Language(), ciudad, provincia, idGrupo);
							} else {
								mensaje = GestorServidor.modificarAnuncio(idAnuncio, categ, subCateg, precio, texto, mostrar, Locale.getDefault().getISO3Language(), ciudad, provincia, idGrupo);
							}
							
							// A null or empty response counts as a server error; the daily counter
							// grows only after a successful new ad, not after an edit.
							if (mensaje != null && mensaje.length() > 0){
								if (idAnuncio == 0)
									Preferencias.incCantAnuncios(AltaMensaje.this);
								try {
								   // Extraigo unicamente el valor
								   JSONObject json = mensaje.getJSONObject(0);
								   // se guarda el anuncio en la bd local
								      
								   if (abrirBaseDatos()) {
									   ContentValues nuevoRegistro = new ContentValues();
									   nuevoRegistro.put("id", json.getInt("id"));
									   nuevoRegistro.put("precio", json.getString("precio"));
									   nuevoRegistro.put("texto", json.getString("texto"));
									   nuevoRegistro.put("mostrardatos", json.getInt("mostrardatos"));
									   nuevoRegistro.put("idusuario", json.getInt("idusuario"));
									   nuevoRegistro.put("fecha", json.getString("fecha"));
									   nuevoRegistro.put("nombreusuario", json.getString("nombreusuario"));
									   nuevoRegistro.put("idsubcategoria", json.getInt("subcategoria"));
									   nuevoRegistro.put("idcategoria", json.getInt("categoria"));
									   nuevoRegistro.put("ciudad", json.getString("ciudad"));
									   nuevoRegistro.put("provincia", json.getString("provincia"));
									   nuevoRegistro.put("idgrupo", idGrupo);
									   nuevoRegistro.put("tipogrupo", getTipoGrupo(idGrupo));
									   if (idAnuncio == 0)
										   baseDatos.insert("favoritos", null, nuevoRegistro);
									   else
										   baseDatos.update("favoritos", nuevoRegistro, "id="+idAnuncio, null);
									   baseDatos.close();
								   }
								} catch (JSONException e) {
								   e.printStackTrace();
								}
							} else {
								// no se publico nada: se muestra el error y la pantalla sigue abierta
								AltaMensaje.this.runOnUiThread(new Runnable() {
									public void run() {
										pDialog.dismiss();
										Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_LONG).show();
									}
								});
								return;
							}
						} else {
							// This branch covers both refusal reasons; the limit flag is copied to
							// a final local so the UI runnable can read it.
							Log.d("Anuncio bloqueado", "Se bloqueo el anuncio por contener palabras ofensivas");
							// mostrar un aviso que indique que el mensaje no se puede enviar, puede que haya palabras ofensivas o se alcanzo el limite de anuncios por dia
							final boolean limit = limiteAlcanzado;
							AltaMensaje.this.runOnUiThread(new Runnable() {
								public void run() {
									pDialog.dismiss();
									AlertDialog.Builder builder = new AlertDialog.Builder(AltaMensaje.this);
									if (limit){
										builder.setMessage(getString(R.string.mensaje_limite_alcanzado));
									} else {
										builder.setMessage(getString(R.string.mensaje_bloqueado));
									}
									builder.setNeutralButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									// Only the accept button closes the dialog, and the screen
									// stays open so the text can be edited and sent again.
									builder.setCancelable(false);
									builder.create().show();
								}
							});
							return;
						}
						
						// Reached only after the server accepted the ad.
						AltaMensaje.this.runOnUiThread(new Runnable() {
							public void run() {
								pDialog.dismiss();
								Toast.makeText(getApplicationContext(), getString(R.string.mensaje_enviado), Toast.LENGTH_LONG).show();
								// Leaves through onBackPressed so the return screen follows the
								// same routing as the back key.
								onBackPressed();
							}
						});
					}
				}).start();
	 		}
		});
	
		// Ad banner anchored bottom-right and loaded with a generic request.
		AdView adView = (AdView)this.findViewById(R.id.adView);
		adView.setVerticalGravity(Gravity.BOTTOM);
		adView.setHorizontalGravity(Gravity.RIGHT);
	    // Initiate a generic request to load it with an ad
	    adView.loadAd(new AdRequest());
	}

	/**
	 * Reads column 0 as id and column 1 as name, sorted by name; returns an empty list when the
	 * table is empty or the database cannot be opened.
	 */
	private ArrayList<Categoria> getCategorias(){
		ArrayList<Categoria> categs = new ArrayList<Categoria>();
		if (abrirBaseDatos()){
			Cursor cur = baseDatos.rawQuery("SELECT * FROM categorias ORDER BY nombre", null);
			if (cur.moveToFirst()) {
			   do {
			      Categoria categoria = new Categoria(cur.getInt(0), cur.getString(1));
			      categs.add(categoria);
			   } while(cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}
		return categs;
	}
	
	/**
	 * Returns 1 when no group row matches, which includes idGrupo 0 for ads outside any group.
	 * Expects baseDatos to be open already and leaves it open for the caller to close.
	 */
	private int getTipoGrupo(int idGrupo){
		int tipo = 1;
		Cursor cur = baseDatos.rawQuery("SELECT tipo FROM grupos WHERE id="+idGrupo, null);
		if (cur.moveToFirst()) {
		   tipo = cur.getInt(0);
		}
		cur.close();
		return tipo;
	}

	/**
	 * Loads every subcategory, sorted by name, regardless of the selected category.
	 */
	private ArrayList<Categoria> getSubCategorias(){
		ArrayList<Categoria> categs = new ArrayList<Categoria>();
		if (abrirBaseDatos()){
			Cursor cur = baseDatos.rawQuery("SELECT * FROM subcategorias ORDER BY nombre", null);
			if (cur.moveToFirst()) {
			   do {
			      Categoria categoria = new Categoria(cur.getInt(0), cur.getString(1));
			      categs.add(categoria);
			   } while(cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}

		return categs;
	}
	
	/**
	 * Lists authorized groups only, dropping tipo 3 unless it is the group from the extras.
	 * Example: with idGrupo 7 of tipo 3, group 7 appears and other tipo 3 groups do not.
	 */
	private ArrayList<Grupo> getGruposUnidos(){
		ArrayList<Grupo> grupos = new ArrayList<Grupo>();
		if (abrirBaseDatos()){
			Cursor cur = baseDatos.rawQuery("SELECT id, nombre FROM grupos WHERE autorizado=1 AND (tipo<>3 OR id="+idGrupo+")", null);
			if (cur.moveToFirst()) {
			   do {
			      Grupo grupo = new Grupo(cur.getInt(0), cur.getString(1), null, 0, 0);
			      grupos.add(grupo);
			   } while(cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}
		return grupos;
	}

	/**
	 * Routing: goToGroups opens the group list with no extras; extras without idGrupo return to
	 * Favoritos; extras with idGrupo open the group list, forwarding idGrupo, tipo and creador
	 * when the id is nonzero; no extras go to the main menu. Every path finishes this activity.
	 */
	public void onBackPressed(){
		Bundle extras = getIntent().getExtras();
		if (goToGroups){
			Intent intent = new Intent(this, AnunciosGrupo.class);
			AltaMensaje.this.startActivity(intent);
			AltaMensaje.this.finish();
		} else {
			if (extras != null){
				// si muestro un anuncio guardado en favoritos
				if (!extras.containsKey("idGrupo")){
					startActivity(new Intent(this, Favoritos.class));
					finish();
				} else {
					// muestro un anuncio de un grupo
					Intent intent = new Intent(this, AnunciosGrupo.class);
					if (extras.getInt("idGrupo") != 0){
						intent.putExtra("idGrupo", extras.getInt("idGrupo"));
						intent.putExtra("tipo", extras.getInt("tipo"));
						intent.putExtra("creador", extras.getBoolean("creador"));
					}
					AltaMensaje.this.startActivity(intent);
					AltaMensaje.this.finish();
				}
			} else {
				startActivity(new Intent(this, MenuPrincipal.class));
				finish();
			}
		}
	}
	
	/**
	 * Creates a fresh helper on each call and stores the writable database in the shared field;
	 * callers must close it themselves.
	 */
	private boolean abrirBaseDatos(){
		BaseDatosLocal baseDatosHelper = new BaseDatosLocal(this, "DBTablon", null, 1);
		baseDatos = baseDatosHelper.getWritableDatabase();
		return baseDatos != null;
	}
}
