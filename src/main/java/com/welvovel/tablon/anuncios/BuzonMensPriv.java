/*
 * Shows the active user's private messages from a local SQLite database and handles everything
 * done from that screen: listing all, received or sent messages, syncing new ones from the server,
 * deleting, opening, blocking or unblocking reception, and setting the sync frequency. Each list
 * refresh calls abrirBaseDatos to open the database into the shared baseDatos field, which the
 * caller then closes. It joins mensajes twice with datoscontacto to get both nicks, builds
 * ItemListaMp entries and hands them to an AdaptadorMensPriv. Server calls go through
 * GestorServidor on background threads, and results come back through runOnUiThread. The leido
 * column holds both read state and direction: sync adds 10 to the server state of messages the
 * active user sent, and the list treats values of 10 or more as read.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.BootListener;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.AdaptadorMensPriv;
import com.welvovel.tablon.anuncios.utils.ItemListaMp;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuzonMensPriv extends Activity{
	/**
	 * Reassigned by every abrirBaseDatos call and closed by the caller after each use. Methods
	 * open and close it around each step instead of keeping it open.
	 */
	private SQLiteDatabase baseDatos;
	/**
	 * Kept as a field so the Save button listener, which is built before the dialog exists, can
	 * dismiss it.
	 */
	private AlertDialog alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buzonmp);
		MainActivity.validarActivityUsuario(this);

		// Only the blocked state is applied here, so the button shows the stored preference as
		// soon as the screen opens.
		if (!Preferencias.recibirMP(this))
			((Button) findViewById(R.id.botonBloquear)).setBackgroundResource(R.drawable.btbloqueado);

		listarMp();
		
		((Button) findViewById(R.id.botonAll)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listarMp();
				v.setPressed(true);
			}
		});

		((Button) findViewById(R.id.botonSincronizar)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sincronizarConServidor();
			}


		});

		((Button) findViewById(R.id.botonHome)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(BuzonMensPriv.this, MenuPrincipal.class));
				finish();
			}
		});

		((Button) findViewById(R.id.botonNuevo)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent ventanaMp = new Intent(BuzonMensPriv.this, FormularioMp.class);
				ventanaMp.putExtra("tipo", "nuevo");
				startActivity(ventanaMp);
				finish();
			}
		});

		((Button) findViewById(R.id.botonInbox)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listarFiltrado(true);
			}
		});
		
		((Button) findViewById(R.id.botonOutbox)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listarFiltrado(false);
			}
		});
		
		//esto es para que el usuario pueda (des)bloquear la recepcion de todos los mensajes privados
		((Button) findViewById(R.id.botonBloquear)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Preferencias.recibirMP(BuzonMensPriv.this))
					bloquearRecepcionMp();
				else
					desbloquearRecepcionMp();
			}
		});
		
		((AdapterView<?>) findViewById(R.id.listaMp)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {

				AlertDialog.Builder build = new AlertDialog.Builder(BuzonMensPriv.this);
				build.setMessage(getString(R.string.confirmacion_eliminar_mp));
				build.setPositiveButton( getString(R.string.si), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The local row is deleted first, on the UI thread. The server delete then
						// runs on a background thread, and the list reloads only after that call
						// returns. The adapter is not replaced before then, so position still
						// points to the same item when the thread reads it again.
						if ( abrirBaseDatos()){
							//se borra de la base de datos local
							baseDatos.execSQL("DELETE FROM mensajes WHERE id="+((AdaptadorMensPriv) parent.getAdapter()).getItems()[position].getIdMp());
							baseDatos.close();
							//se borra del servidor y se refresca la lista
							new Thread( new Runnable(){
								public void run() {
									GestorServidor.eliminarMp(((AdaptadorMensPriv) parent.getAdapter()).getItems()[position].getIdMp(), Preferencias.getId(BuzonMensPriv.this));
									runOnUiThread(new Runnable(){
										public void run() {
											listarMp();
										}
									});
								}
							}).start();
						}							
						// Runs even if the database failed to open, so the confirmation always
						// closes.
						dialog.dismiss();
					}
				});
				build.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						dialog.cancel();
					}
				});
				build.create().show();
				// Returning true consumes the long press, so the item click listener does not also
				// open the message.
				return true;
			}
		});
		
		((AdapterView<?>) findViewById(R.id.listaMp)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent venMp = new Intent(BuzonMensPriv.this, VerMensajePrivado.class);
				venMp.putExtra("idMp", ((AdaptadorMensPriv) parent.getAdapter()).getItems()[position].getIdMp());
				startActivity(venMp);
				// Finishing here removes this screen from the back stack, so leaving the message
				// viewer does not return to it.
				finish();
			}
		});
		
		// The banner ad is placed at the bottom right and requested once per creation.
		AdView ad = (AdView)findViewById(R.id.adView);
		ad.setVerticalGravity(Gravity.BOTTOM);
		ad.setHorizontalGravity(Gravity.RIGHT); 
		ad.loadAd(new AdRequest());
	}
	
	/**
	 * se usa para desbloquear la recepcion de todos los mensajes sin necesidad de
	 * modificar cada uno de ellos
	 */
	protected void desbloquearRecepcionMp() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(BuzonMensPriv.this);
		dialog.setMessage(getString(R.string.mens_desbloquear_todos_mp));
		dialog.setPositiveButton( getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The progress dialog stays up until the server call on the background thread
				// finishes.
				final ProgressDialog pDialog = ProgressDialog.show(BuzonMensPriv.this, null, getString(R.string.espere));
				new Thread(new Runnable(){
					public void run() {
						GestorServidor.desbloquearUsuario(0,Preferencias.getId(BuzonMensPriv.this));//'0' indica que se quiere desbloquear todos los usuarios
						runOnUiThread(new Runnable(){
							public void run() {
								pDialog.dismiss();
								Toast.makeText(BuzonMensPriv.this, getString(R.string.recepcion_mp_desbloqueada), Toast.LENGTH_LONG).show();
								// Set after the server call without checking its result, so the
								// preference and button image switch even if the request did not
								// succeed.
								Preferencias.setRecibirMp(BuzonMensPriv.this, true);
								((Button) findViewById(R.id.botonBloquear)).setBackgroundResource(R.drawable.btbloquear);
							}
						});
					}
				}).start();
			}
		});
		dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();			
			}
		});
		dialog.create().show();					
	}

	/**
	 * sirve para bloquear todos los mensajes que se puedan enviar a esta cuenta
	 * de usuario
	 */
	protected void bloquearRecepcionMp() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(BuzonMensPriv.this);
		dialog.setMessage(getString(R.string.mens_bloquear_todos_mp));
		dialog.setPositiveButton( getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Mirrors desbloquearRecepcionMp, with the opposite server call, preference value
				// and button image.
				final ProgressDialog pDialog = ProgressDialog.show(BuzonMensPriv.this, null, getString(R.string.espere));
				new Thread(new Runnable(){
					public void run() {
						GestorServidor.bloquearUsuario(0,Preferencias.getId(BuzonMensPriv.this));//'0' indica que se quiere bloquear todos los usuarios!!
						runOnUiThread(new Runnable(){
							public void run() {
								pDialog.dismiss();
								Toast.makeText(BuzonMensPriv.this, getString(R.string.recepcion_mp_bloqueada), Toast.LENGTH_LONG).show();
								// As with unblocking, the stored preference changes whatever the
								// server call returned.
								Preferencias.setRecibirMp(BuzonMensPriv.this, false);
								((Button) findViewById(R.id.botonBloquear)).setBackgroundResource(R.drawable.btbloqueado);
							}
						});
					}
				}).start();
			}
		});
		dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();			
			}
		});
		dialog.create().show();
	}
	
	/**
	 * se descargan los datos de contacto del usuario cuya id se pasa como argumento 
	 * @param idUsuario
	 */
	private void descargarDatosUsuario(int idUsuario) {
		// The server is contacted only when no datoscontacto row exists for the id, so repeated
		// calls for a known user cost one local query. An id of 0 skips the lookup, but the
		// database is still closed. The network call runs synchronously on the caller's thread.
		if ( abrirBaseDatos()){
			if ( idUsuario!=0 ){
				Cursor c = baseDatos.rawQuery("SELECT idusuario FROM datoscontacto WHERE idusuario="+idUsuario, null);
				if (!c.moveToFirst() ){
					JSONArray datos = GestorServidor.descargarDatosUsuario(idUsuario);
					if ( datos!=null && datos.length()>0 ){
						try{
							// Only the first element of the returned array is used.
							JSONObject json = datos.getJSONObject(0);
							ContentValues nuevoRegistro = new ContentValues();
							nuevoRegistro.put("idusuario", json.getInt("idusuario"));
							nuevoRegistro.put("nombre", json.getString("nombre"));
							nuevoRegistro.put("direccion", json.getString("direccion"));
							nuevoRegistro.put("email", json.getString("email"));
							nuevoRegistro.put("telefono", json.getString("telefono"));
							nuevoRegistro.put("nick", json.getString("nick"));

							// insert returns the new row id, or -1 on failure, and that value is
							// what gets logged.
							long i = baseDatos.insert("datoscontacto", null, nuevoRegistro);
							Log.i("datos almacenados", "id usuario: "+i);

						}catch ( JSONException e) {
							e.printStackTrace();
						}
					}
				}
				c.close();
			}
			baseDatos.close();
		}
	}
	
	/**
	 * recupera los mensajes de la base de datos y los muestra en una lista
	 */
	private void listarMp() {

		// The active user's contact row must exist, because the INNER JOINs below drop any message
		// whose sender or receiver has no datoscontacto row.
		if ( abrirBaseDatos() ){
			//compruebo que se tienen los datos del usuario activo
			//esto para poder saber el nick
			Cursor c = baseDatos.rawQuery("SELECT idusuario FROM datoscontacto WHERE idusuario="+Preferencias.getId(this), null);
			if ( !c.moveToFirst()){
				// Closed before descargarDatosUsuario because that method reopens the database and
				// replaces baseDatos.
				baseDatos.close();
				descargarDatosUsuario(Preferencias.getId(this));
			}else
				baseDatos.close();

			c.close();
		}

		((TextView) findViewById(R.id.textoTitulo)).setText(getString(R.string.todoslosmp));

		AdaptadorMensPriv adap = null;

		if ( abrirBaseDatos() ){
			// Newest first by message id. Messages whose other party has no contact row yet are
			// left out of the result.
			Cursor c = baseDatos.rawQuery(
					//						  se selecciona el identificador,	el nick receptor,emisor,  
					"SELECT m.id, r.nick AS receptor, e.nick AS emisor, m.fecha, m.leido, m.asunto, m.hora " +
					//tabla de mensajes,				y acortamiento de la tabla usuarios
					"FROM mensajes m INNER JOIN datoscontacto r ON m.idreceptor = r.idusuario "+
					//acortamiento de la tabla usuarios
					"INNER JOIN datoscontacto e ON m.idemisor = e.idusuario ORDER BY m.id desc", null);
			// With no rows, adap stays null, and setting it clears the list.
			if(c.moveToFirst()){

				ItemListaMp[] items = new ItemListaMp[c.getCount()];
				String nick;
				int tipo, leido;
				String idUs = Preferencias.getUser(this);
				int i = 0;
				do {
					//se comprueba si el usuario activo es el receptor de este mensaje
					//y si es así se toma el nick del emisor
					if ( idUs.toLowerCase().equals(c.getString(1).toLowerCase())){
						tipo = 0;//mensaje recibido
						nick = c.getString(2);
					}else{
						tipo = 1;//mensaje enviado
						nick = c.getString(1);
					}
					// Values below 10 count as unread. For example, a received message stored with
					// state 1 gives leido 0, while a sent one stored as 11 gives leido 1.
					if ( c.getInt(4) < 10 )//si no se ha leido
						leido = 0;
					else				   //si se ha leido
						leido = 1;
					
					//formato de la hora
					String hora = c.getString(6);
					String fecha = c.getString(3);
					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
					Date fechaMsj = new Date();
					// Position of the second dash, searched from index 5 so the dash after the
					// year is skipped. It is only used by the fallback parse.
					int num = fecha.indexOf("-", 5);
					try {
						fechaMsj = formatter.parse(fecha);
					} catch (ParseException e) {
						e.printStackTrace();
						// Fallback parse when formatter.parse fails: year from the first four
						// characters, month between index 5 and the second dash, day after it.
						// Date months count from 0, hence the minus 1.
						fechaMsj.setYear(Integer.valueOf(fecha.substring(0, 4))-1900);
						fechaMsj.setMonth(Integer.valueOf(fecha.substring(5, num))-1);
						fechaMsj.setDate(Integer.valueOf(fecha.substring(num+1)));
					}
					//obtengo las posiciones donde se encuentra el separador ':' de la hora
					num = hora.indexOf(":");
					// Expects hora as hours:minutes with a single colon. For example, 14:05 sets
					// hours 14 and minutes 5.
					fechaMsj.setHours(Integer.valueOf(hora.substring(0, num)));
					fechaMsj.setMinutes(Integer.valueOf(hora.substring(num+1)));
					fechaMsj.setSeconds(0);
					// Shifts the wall-clock value by the device offset, so the stored time is read
					// as UTC and shown in local time. On a UTC+1 device getTimezoneOffset returns
					// -60, which adds 3,600,000 ms and turns 14:05 into 15:05.
					fechaMsj.setTime(fechaMsj.getTime()-(long)fechaMsj.getTimezoneOffset()*60*1000);
										
					//se redefine la fecha con el desplazamiento horario
					hora = fechaMsj.getDate()+"-"+(fechaMsj.getMonth()+1)+"-"+(fechaMsj.getYear()+1900)+" ";
					
					int h = fechaMsj.getHours();
					int m = fechaMsj.getMinutes();
					String Shoraformateada = Integer.toString(h);
					String Sminutosformateados = Integer.toString(m);
					// Only hours and minutes are padded. For example, 9 and 5 become 09:05.
					if(h < 10){Shoraformateada = "0" + Shoraformateada;}
					if(m < 10){Sminutosformateados = "0" + Sminutosformateados;}
					hora+=Shoraformateada+":"+Sminutosformateados;

					items[i] = new ItemListaMp(c.getInt(0), tipo, leido,
							c.getString(5), nick, hora);
					i++;
				}while(c.moveToNext());
				adap = new AdaptadorMensPriv(BuzonMensPriv.this, items);
			}
			c.close();
			baseDatos.close();
		}
		
		((AdapterView) findViewById(R.id.listaMp)).setAdapter(adap);
	}
	
	/**
	 * Without extras the user goes to the main menu. With extras, only a llamador containing fav
	 * leads to Favoritos, and otherwise the press does nothing because the default back handling
	 * is never called.
	 */
	public void onBackPressed() {
		Bundle bundle = getIntent().getExtras();
		if ( bundle!=null ){
			if ( bundle.getString("llamador").contains("fav") ){
				startActivity(new Intent(this,Favoritos.class));
				finish();
			}
		}else{
			startActivity(new Intent(this, MenuPrincipal.class));
			finish();
		}
	}
	
	/**
	 * se usa para ir al servidor y recuperar los mensajes nuevos desde <id>
	 */
	private void sincronizarConServidor(){
		// The loading layout replaces the list until the background thread posts its UI update,
		// which happens even if the database could not be opened.
		findViewById(R.id.layoutCargando).setVisibility(View.VISIBLE);
		findViewById(R.id.listaMp).setVisibility(View.GONE);
		new Thread(new Runnable(){
			public void run() {
				// A database of its own: listarMp and listarFiltrado, on the UI thread, reopen and close baseDatos.
				SQLiteDatabase baseDatos = new BaseDatosLocal(BuzonMensPriv.this, "DBTablon", null, 1).getWritableDatabase();
				if (baseDatos != null){
					// The highest local message id, or 0 when the table is empty, is sent to the
					// server as the point to fetch from.
					Cursor c = baseDatos.rawQuery("SELECT id FROM mensajes ORDER BY id desc LIMIT 0,1", null);
					int id = 0;
					if ( c.moveToFirst())
						id = c.getInt(0);
					int idUsuario = Preferencias.getId(BuzonMensPriv.this);
					c.close();
					//recupero de internet los mensajes con mayor id
					JSONArray datos = GestorServidor.getListaMp(id,idUsuario);
					//y los almaceno en la bd local
					if ( datos!=null && datos.length()>0 ){
						//almaceno la descarga en la base de datos sqlite 
						for ( int i=0; i<datos.length(); i++){
							ContentValues nuevoRegistro = new ContentValues();
							try{
								JSONObject json = datos.getJSONObject(i);
								// The server id is stored as the local id, so the next sync's
								// highest id matches the server's numbering.
								nuevoRegistro.put("id", json.getInt("id"));
								int idEm = json.getInt("idemisor");
								nuevoRegistro.put("idemisor", idEm);
								int idRec = json.getInt("idreceptor");
								nuevoRegistro.put("idreceptor", idRec);
								nuevoRegistro.put("texto", json.getString("texto"));
								nuevoRegistro.put("asunto", json.getString("asunto"));
								// The server's idanuncio goes into the idanterior column.
								nuevoRegistro.put("idanterior", json.getInt("idanuncio"));
								nuevoRegistro.put("hora", json.getString("hora"));
								//si el usuario activo es el emisor se suma '10' al estado
								if ( idEm == idUsuario ){
									// For example, state 1 on a message the active user sent is
									// stored as 11.
									nuevoRegistro.put("leido", json.getInt("estado")+10);//significa que es un mensaje enviado por el usuario activo
								}else{
									nuevoRegistro.put("leido", json.getInt("estado"));//significa que es un mensaje recibido por el usuario activo
								}
								nuevoRegistro.put("fecha", json.getString("fecha"));

								//guardo el mensaje en mis registros
								baseDatos.insert("mensajes", null, nuevoRegistro);
								// Cleared so the same ContentValues can hold the contact row
								// below.
								nuevoRegistro.clear();

								//compruebo si ya tengo los datos de contacto del otro usuario de este mensaje
								if ( idEm == idUsuario  ){
									//como este mensaje fue enviado por mí ahora quiero los datos de contacto del receptor
									c = baseDatos.rawQuery("SELECT idusuario FROM datoscontacto WHERE idusuario="+idRec, null);
									// A message whose contact download fails is still stored, but
									// the joined queries hide it until that contact row exists.
									if (  !c.moveToFirst()  ){
										Log.i("Descarga de datos", "se descargaron los datos del contacto id:"+idRec);
										JSONArray datos2 = GestorServidor.descargarDatosUsuario(idRec);
										if ( datos2!=null && datos2.length()>0 ){
											JSONObject json2 = datos2.getJSONObject(0);
											nuevoRegistro.put("idusuario", json2.getInt("idusuario"));
											nuevoRegistro.put("nombre", json2.getString("nombre"));
											nuevoRegistro.put("direccion", json2.getString("direccion"));
											nuevoRegistro.put("email", json2.getString("email"));
											nuevoRegistro.put("telefono", json2.getString("telefono"));
											nuevoRegistro.put("nick", json2.getString("nick"));

											baseDatos.insert("datoscontacto", null, nuevoRegistro);
											nuevoRegistro.clear();
										}
									}	
									c.close();
								}else{
									//como este mensaje fue recibido por mí, quiero los datos del emisor
									c = baseDatos.rawQuery("SELECT idusuario FROM datoscontacto WHERE idusuario="+idEm, null);
									if ( !c.moveToFirst() ){
										Log.i("Descarga de datos", "se descargaron los datos del contacto id:"+idEm);
										JSONArray datos2 = GestorServidor.descargarDatosUsuario(idEm);
										if ( datos2!=null && datos2.length()>0 ){
											JSONObject json2 = datos2.getJSONObject(0);
											nuevoRegistro.put("idusuario", json2.getInt("idusuario"));
											nuevoRegistro.put("nombre", json2.getString("nombre"));
											nuevoRegistro.put("direccion", json2.getString("direccion"));
											nuevoRegistro.put("email", json2.getString("email"));
											nuevoRegistro.put("telefono", json2.getString("telefono"));
											nuevoRegistro.put("nick", json2.getString("nick"));

											baseDatos.insert("datoscontacto", null, nuevoRegistro);
											nuevoRegistro.clear();
										}
									}
									c.close();
								}

							}catch(JSONException e){
								e.printStackTrace();
							}
						}
					}
					baseDatos.close();
				}
				// Runs whether or not anything was downloaded, restoring the list and reloading it
				// from the database.
				runOnUiThread(new Runnable(){
					public void run() {
						findViewById(R.id.layoutCargando).setVisibility(View.GONE);
						findViewById(R.id.listaMp).setVisibility(View.VISIBLE);
						listarMp();
					}
				});
			} 
		}).start();
	}

	/**
	 * Expects at least yyyy-MM-dd with a two-digit month at positions 5 to 7, and takes the day
	 * from position 8 to the end. For example, YYYY-MM-DD becomes DD/MM/YYYY.
	 */
	public static String formatearFecha(final String FECHA){
		String anio = FECHA.substring(0, 4);
		String mes = FECHA.substring(5, 7);
		String dia = FECHA.substring(8);
		return dia+"/"+mes+"/"+anio;
	}


	/**
	 * Unlike listarMp, this neither makes sure the active user's contact row exists nor converts
	 * the date. The raw fecha column is shown, and hora is not selected.
	 */
	private void listarFiltrado(boolean isInbox) {
		String columna;
		if ( isInbox ){ //el usuario presiono el boton INBOX: mensajes recibidos
			columna = "idreceptor";
			((TextView) findViewById(R.id.textoTitulo)).setText(getString(R.string.mprecibidos));
		}else{ //outbox: mensajes enviados
			columna = "idemisor";
			((TextView) findViewById(R.id.textoTitulo)).setText(getString(R.string.mpenviados));
		}
		
		AdaptadorMensPriv adap = null;

		if ( abrirBaseDatos() ){
			Cursor c = baseDatos.rawQuery(
					//						  se selecciona el identificador,	el nick receptor,emisor,  
				"SELECT m.id, r.nick AS receptor, e.nick AS emisor, m.fecha, m.leido, m.asunto "+
					//tabla de mensajes,						y acortamiento de la tabla usuarios
				"FROM mensajes m INNER JOIN datoscontacto r ON m.idreceptor = r.idusuario "+
					//acortamiento de la tabla usuarios
				"INNER JOIN datoscontacto e ON m.idemisor = e.idusuario " +
				"WHERE m."+columna+" = "
				+Preferencias.getId(BuzonMensPriv.this)+"  ORDER BY m.id desc", null);
			if(c.moveToFirst()){

				ItemListaMp[] items = new ItemListaMp[c.getCount()];
				String nick;
				int tipo, leido;
				String idUs = Preferencias.getUser(this);
				int i = 0;
				do {
					//se comprueba si el usuario activo es el receptor de este mensaje
					//y si es así se toma el nick del emisor
					if ( idUs.toLowerCase().equals(c.getString(1).toLowerCase())){
						tipo = 0;//mensaje recibido
						nick = c.getString(2);
					}else{
						tipo = 1;//mensaje enviado
						nick = c.getString(1);
					}
					if ( c.getInt(4) < 10 )//si no se ha leido
						leido = 0;
					else				   //si se ha leido
						leido = 1;

					items[i] = new ItemListaMp(c.getInt(0), tipo, leido,
							c.getString(5), nick, c.getString(3));
					i++;
				}while(c.moveToNext());
				adap = new AdaptadorMensPriv(BuzonMensPriv.this, items);
			}
			c.close();
			baseDatos.close();
		}
		
		((AdapterView) findViewById(R.id.listaMp)).setAdapter(adap);
		
	}

	/**
	 * Creates a new helper on each call and overwrites baseDatos. Callers must close it, and only
	 * a null database returns false.
	 */
	private boolean abrirBaseDatos(){
		BaseDatosLocal baseDatosHelper = new BaseDatosLocal(BuzonMensPriv.this, "DBTablon", null, 1);
		baseDatos = baseDatosHelper.getWritableDatabase();
		return baseDatos!=null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//se crean todas las opciones
		menu.add(0, 4, 0, getString(R.string.marcar_leido) );
		menu.add(0, 1, 0, getString(R.string.config_mens_priv) );
		menu.add(0, 2, 0, getString(R.string.cerrar_sesion) );
		menu.add(0, 3, 0, getString(R.string.salir) );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1://configuración mensajes privados
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate( R.layout.dialogoconfigmp,(ViewGroup)findViewById(R.id.scrollView1));
			
			SpinnerAdapter adap = ((Spinner) layout.findViewById(R.id.spinnerFrecuencia)).getAdapter();
			long milis = Preferencias.getFrecuencia(BuzonMensPriv.this);
			// Preselects the spinner entry matching the stored frequency. Entries containing the
			// minutes word are compared in minutes, and the others in hours. For example,
			// 1,800,000 ms is 30 minutes, so a minutes entry containing 30 is selected, and
			// setting i to the count ends the loop.
			for (int i=0;i<adap.getCount();i++){
				String frec = adap.getItem(i).toString();
				if ( frec.contains(getString(R.string.minutos)) ){
					int tiempo = (int) (milis/1000/60);
					if ( frec.contains(String.valueOf(tiempo))){
						((Spinner) layout.findViewById(R.id.spinnerFrecuencia)).setSelection(i);
						i = adap.getCount();
					}
				}else{//horas
					int tiempo = (int) (milis/1000/60/60);
					if ( frec.contains(String.valueOf(tiempo))){
						((Spinner) layout.findViewById(R.id.spinnerFrecuencia)).setSelection(i);
						i = adap.getCount();
					}
				}
			}
			
			((Button) layout.findViewById(R.id.botonGuardar)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Spaces are removed and then every non-digit, so only the number is left. For
					// example, 15 with the minutes word gives 900,000 ms, and 2 with the hours
					// word gives 7,200,000 ms.
					String frec = ((Spinner)layout.findViewById(R.id.spinnerFrecuencia)).getSelectedItem().toString().replaceAll(" ", "");
					try{
						if ( frec.contains(getString(R.string.minutos)) ){
							frec = frec.replaceAll("\\D+", "");
							Preferencias.setFrecuencia(BuzonMensPriv.this, Long.valueOf(frec)*1000*60);
						}else{
							frec = frec.replaceAll("\\D+", "");
							Preferencias.setFrecuencia(BuzonMensPriv.this, Long.valueOf(frec)*1000*60*60);//expresada en horas
						}
					}catch(Exception e){}
					alertDialog.dismiss();
					//se envia un mensaje para indicar que hay un cambio en la frecuencia de sincronizacion
					//el servicio del BootListener se debe encargar de esto
					Intent iServicio = new Intent(BuzonMensPriv.this, BootListener.class);
					// An explicit broadcast to BootListener, so the new frequency takes effect
					// without a reboot.
					sendBroadcast(iServicio);
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Assigned before show, so alertDialog is set by the time Save can be pressed.
			alertDialog = builder.create();
			alertDialog.setView(layout,0,0,0,0);
			alertDialog.show();
			break;

		case 2://Cerrar sesion
			AlertDialog.Builder build = new AlertDialog.Builder(BuzonMensPriv.this);
			build.setTitle(getString(R.string.cerrarsesiontit));
			build.setMessage(getString(R.string.cerrarsesionmens));
			build.setPositiveButton( getString(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Logging out clears the stored session and empties favorites, contacts and
					// messages. The activity finishes even if the database fails to open.
					Preferencias.cerrarSesion(BuzonMensPriv.this);
					if ( abrirBaseDatos() ){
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
				public void onClick(DialogInterface dialog,	int which) {
					dialog.cancel();
				}
			});
			build.create().show();
			break;
		case 3://salir
			
			AlertDialog.Builder build2 = new AlertDialog.Builder(this);
			build2.setMessage( getString(R.string.confirmacion_salir) );
			build2.setPositiveButton( getString(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			build2.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int which) {
					dialog.cancel();
				}
			});
			build2.create().show();
			break;
			
		case 4://marcar todos como leidos
			if ( abrirBaseDatos() ){
				// Only received messages are changed. Sent ones are already stored at 10 or above.
				baseDatos.execSQL("UPDATE mensajes SET leido=10 WHERE idreceptor="+Preferencias.getId(BuzonMensPriv.this));
				baseDatos.close();
				listarMp();
			}
			break;
		}
		return true;
	}

}
