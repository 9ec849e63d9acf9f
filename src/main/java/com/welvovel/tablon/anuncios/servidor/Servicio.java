package com.welvovel.tablon.anuncios.servidor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.welvovel.tablon.anuncios.AnunciosGrupo;
import com.welvovel.tablon.anuncios.BuzonMensPriv;
import com.welvovel.tablon.anuncios.ListaGrupos;
import com.welvovel.tablon.anuncios.MenuPrincipal;
import com.welvovel.tablon.anuncios.R;
import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.utils.Busqueda;
import com.welvovel.tablon.anuncios.utils.Categoria;
import com.welvovel.tablon.anuncios.utils.Grupo;
import com.welvovel.tablon.anuncios.utils.Preferencias;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servicio que actualiza nuevos elementos Mp,busquedas y anuncios grupos en segundo plano (periodicamente). Notifica los nuevos elementos
 * al usuario.
 */
public class Servicio extends Service {
	// constantes para identificar las notificaciones
	public static final int ID_NOTIF_MP = 1, ID_NOTIF_BUSQ = 2, ID_NOTIF_ANUNCIO_GRUPO = 3, ID_NOTIF_AUTORIZADO = 4, ID_NOTIF_CONTROL_GRUPO = 5;
	private Timer timer;// timer utilizado para ejecutar la tarea periodica
	private SQLiteDatabase baseDatos;// conexion con base de datos local

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("Service", "se inicio el servicio");
		// Each onStart replaces this Timer with a new one holding a single fixed-rate task, with
		// no initial delay and the period taken from Preferencias.getFrecuencia; onDestroy cancels it.
		timer = new Timer();
		
	}

	/**
	 * Rutina principal a realizar por el servicio
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// establecemos un nuevo timer para crear la tarea
		timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// A tick does nothing without a connection or while the stored user id is 0.
				// Otherwise it updates messages, then searches, then groups, one after another on
				// the timer's thread.
				if (GestorServidor.hayInternet(Servicio.this)&&Preferencias.getId(Servicio.this)!=0) {
					actualizarMp();
					actualizarBusquedas();
					actualizarGrupos();
				}
			}
		}, 0, Preferencias.getFrecuencia(this));
	}

	/**
	 * Al detenerse el servicio se cancela la tarea periodica y termina el hilo del timer
	 */
	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Actualiza los nuevos grupos privados ante las que esta autorizado el usuario y los anuncios de estos grupos
	 */
	private void actualizarGrupos() {
		// Parallel rows: datos[0][i] is a group id and datos[1][i] is the newest ad id the server
		// reports for that group. Null skips straight to the authorization checks.
		int aux, datos[][] = GestorServidor.getUltimosAnunciosGrupos(Preferencias.getId(this));
		boolean notifAdGrupo = false;
		if (datos != null) {
			// recorremos los grupos a los que pertenece el usuario
			for (int i = 0; i < datos[0].length; i++) {
				// capturamos el ultimo anuncio del listado local
				aux = getUltimoAnuncio(datos[0][i]);
				// -1 means there is no local anunciosgrupos row for the group or the group is not
				// authorized, so it is skipped. Example: local 40, server 45 marks the group
				// unopened, stores 45 and sets the flag.
				if (aux != -1) {
					// si hay nuevos actualizamos la información en la base de datos local
					if (aux < datos[1][i]) {
						setGrupoSinAbrir(datos[0][i], datos[1][i]);
						notifAdGrupo = true;
					}
				}
			}
			// si esta activa la notificacion por anuncios en grupos favoritos
			if (Preferencias.getNotificarAnunciosGrupo(this)) {
				// notificamos al usuario si hubo nuevos anuncios en grupos que pertenece
				if (notifAdGrupo) {
					notificarAnunciosGrupo();
				}
			}
		}
		// comprobamos si hubo nuevas autorizaciones en grupos privados en donde el usuario esta solicitando autorizacion
		ArrayList<Grupo> grupos = new ArrayList<Grupo>();
		// This check runs even when the ad download returned null.
		if (Preferencias.getNotificarAceptadoGrupo(this)) {
			int[] gruposPriv = getGruposPrivados();
			int idUsuario = Preferencias.getId(this);
			if (gruposPriv != null) {
				if (abrirBaseDatos()) {
					for (int i = 0; i < gruposPriv.length; i++) {
						if (GestorServidor.isAutorizado(gruposPriv[i], idUsuario)) {
							// Marking the group authorized and adding its anunciosgrupos row lets
							// getUltimoAnuncio find it on the next tick.
							baseDatos.execSQL("UPDATE grupos SET autorizado=1 WHERE id=" + gruposPriv[i]);
							baseDatos.execSQL("INSERT INTO anunciosgrupos (idgrupo) VALUES (" + gruposPriv[i] + ")");
							grupos.add(new Grupo(gruposPriv[i]));
						}
					}
					// The database stays open across the isAutorizado network calls and is closed
					// once after the loop.
					baseDatos.close();
				}
				// notificamos si hubo nuevas autorizaciones
				if (grupos.size() > 0) {
					notificarCambioGrupo(grupos, 1);
				}
			}
		}
		// comprobamos si hubo cesiones sobre el control de otros grupos cedidos al usuario
		if (Preferencias.getNotificarCedidoGrupo(this)) {
			// The list is replaced by the server result. getGruposCedidos must not return null,
			// because size() is called on it.
			grupos.clear();
			int idUsuario = Preferencias.getId(this);
			grupos = GestorServidor.getGruposCedidos(idUsuario);
			if (grupos.size() > 0) {
				notificarCambioGrupo(grupos, 2);
			}
		}
	}

	/**
	 * Marca los anuncios de un grupo determinado, como sin abrir en la base de datos local y actualiza el ultimo anuncio
	 * 
	 * @param idGrupo
	 *            : identificador del grupo
	 * @param ultimoAnuncio
	 *            : num de id del ultimo anuncio descargado
	 */
	private void setGrupoSinAbrir(int idGrupo, int ultimoAnuncio) {
		if (abrirBaseDatos()) {
			baseDatos.execSQL("UPDATE anunciosgrupos SET abierto=0, ultimoanuncio=" + ultimoAnuncio + " WHERE idgrupo=" + idGrupo);
			baseDatos.close();
		}
	}

	/**
	 * Obtiene de la base de datos local los grupos privados en los que el usuario esta pendiente de autorizacion del administrador del grupo
	 * 
	 * @return Retorna array con los ids de cada grupo
	 */
	private int[] getGruposPrivados() {
		int[] gruposPriv = null;
		if (abrirBaseDatos()) {
			Cursor cur = baseDatos.rawQuery("SELECT id FROM grupos WHERE tipo=2 AND autorizado=0", null);
			if (cur.moveToFirst()) {
				gruposPriv = new int[cur.getCount()];
				do {
					// Cursor positions run from 0 to count - 1, so they fill the array exactly.
					gruposPriv[cur.getPosition()] = cur.getInt(0);
				} while (cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}
		// Null when there are no pending private groups or the database could not be opened. The
		// caller checks for it.
		return gruposPriv;
	}

	/**
	 * Retorna el Id del ultimo anuncio descargado referente a este grupo
	 * 
	 * @return Id del ultimo anuncio en el listado local o -1 si no pertenece al grupo o el grupo no esta autorizado
	 */
	private int getUltimoAnuncio(int idGrupo) {
		int id = -1;
		if (abrirBaseDatos()) {
			// The inner join makes unauthorized groups return no row, which yields -1.
			Cursor cur = baseDatos.rawQuery("SELECT a.ultimoanuncio FROM anunciosgrupos a INNER JOIN grupos g ON g.id=a.idgrupo WHERE a.idgrupo=" + idGrupo
					+ " AND g.autorizado=1", null);
			if (cur.moveToFirst()) {
				id = cur.getInt(0);
			} else {
				id = -1;
			}
			cur.close();
			baseDatos.close();
		}
		return id;
	}

	/**
	 * Completa un objeto Grupo con los datos locales que se poseen en caso de no existir devuelve el mismo con valores por defecto
	 * 
	 * @param idGrupo
	 *            : identif. grupo
	 * @return objeto Grupo
	 */
	private Grupo completarGrupo(int idGrupo) {
		// Without a local row, the Grupo keeps only its id and the defaults of its constructor.
		Grupo grupo = new Grupo(idGrupo);
		if (abrirBaseDatos()) {
			Cursor cur = baseDatos.rawQuery("SELECT nombre,tipo FROM grupos WHERE id=" + idGrupo, null);
			if (cur.moveToFirst()) {
				grupo.setNombre(cur.getString(0));
				grupo.setId(idGrupo);
				grupo.setTipo(cur.getInt(1));
			}
			cur.close();
			baseDatos.close();
		}
		return grupo;
	}

	/**
	 * Descarga listado nuevos anuncios de las busquedas guardadas por el usuario. En caso de encontrar nuevos anuncios actualiza la informacion local y notifica
	 * al usuario
	 */
	private void actualizarBusquedas() {
		JSONArray datos;
		if (abrirBaseDatos()) {
			// Columns are read by position (0 is the search id, 6 the last ad id), so the table's
			// column order must not change.
			Cursor cur = baseDatos.rawQuery("SELECT * FROM busquedas ORDER BY id DESC", null);
			if (cur.moveToFirst()) {
				do {
					// buscamos nuevos anuncios correspondiente a esta busqueda
					datos = GestorServidor.descargarFiltroBusqueda(cur.getInt(2), cur.getInt(3), cur.getString(1), cur.getString(4), cur.getString(5), 1, 1, false);
					if (datos != null && datos.length() > 0) {
						// si hay nuevos anuncios (id>id ultimo anuncio) actualizamos y notificamos
						try {
							// Only the first returned element is compared with the stored last ad
							// id (column 6). Example: stored 120, first id 125 stores 125 and
							// sends one notification. The Busqueda passed on still carries 120.
							if (datos.getJSONObject(0).getInt("id") > cur.getInt(6)) {
								actualizarBusqueda(cur.getInt(0), datos.getJSONObject(0).getInt("id"));
								notificarBusqueda(new Busqueda(cur.getString(1), cur.getString(4), cur.getString(5), cur.getInt(2), cur.getInt(3), cur.getInt(0),
										cur.getInt(6)));
							}
						} catch (Exception e) {
							Log.e("error servicio busquedas", e.toString());
						}
					}
				} while (cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}

	}

	/**
	 * Descarga listado de mensajes privados nuevos y los almacena localmente. Actualiza datos sobre contactos si hay nuevos. Notifica si hay
	 * mensajes recibidos nuevos
	 */
	private void actualizarMp() {
		JSONArray datos;
		JSONObject json;
		JSONArray datos2;
		JSONObject json2;
		boolean recibidos = false;
		int idEm;
		int idRec;
		// REALIZAMOS LA CONSULTA DE INTERNET PARA DESCARGAR LOS MP NUEVOS
		if (abrirBaseDatos()) {
			// The highest local message id is the starting point sent to getListaMp. It is 0 when
			// the table is empty.
			Cursor c = baseDatos.rawQuery("SELECT id FROM mensajes ORDER BY id desc LIMIT 0,1", null);
			int id = 0;
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			// OBTENEMOS EL ID DEL USUARIO PARA SABER EN LA CONSULTA QUE MENSAJES ME CORRESPONDEN COMO RECEPTOR
			int idUsuario = Preferencias.getId(Servicio.this);
			c.close();
			datos = GestorServidor.getListaMp(id, idUsuario);
			// SI SE PUDO DESCARGAR INFORMACION W/INTERNET COMPLETAMOS LA BASE DE DATOS LOCAL
			if (datos != null && datos.length() > 0) {
				// relizamos la insercion de cada mensaje
				for (int i = 0; i < datos.length(); i++) {
					ContentValues nuevoRegistro = new ContentValues();
					try {
						json = datos.getJSONObject(i);
						nuevoRegistro.put("id", json.getInt("id"));
						idEm = json.getInt("idemisor");
						nuevoRegistro.put("idemisor", idEm);
						idRec = json.getInt("idreceptor");
						nuevoRegistro.put("idreceptor", idRec);
						nuevoRegistro.put("texto", json.getString("texto"));
						nuevoRegistro.put("asunto", json.getString("asunto"));
						nuevoRegistro.put("idanterior", json.getInt("idanuncio"));
						nuevoRegistro.put("hora", json.getString("hora"));
						// Messages sent by this user store estado + 10; for example, estado 1 is
						// stored as 11. Received messages keep estado, and only those with estado
						// below 10 count as new.
						if (idEm == idUsuario) {
							nuevoRegistro.put("leido", json.getInt("estado") + 10);
						} else {
							// FALTA PREVER EL CASO EN EL QUE EL MENSAJE LO RECIBA UN GRUPO
							nuevoRegistro.put("leido", json.getInt("estado"));
							if (json.getInt("estado") < 10) {
								recibidos = true;
							}
						}
						nuevoRegistro.put("fecha", json.getString("fecha"));
						// insertamos efectivamente el registro
						baseDatos.insert("mensajes", null, nuevoRegistro);
						// The same ContentValues is cleared and reused for the contact row.
						nuevoRegistro.clear();
						// descargamos los datos del contacto respectivo
						if (idEm == idUsuario) {
							c = baseDatos.rawQuery("SELECT idusuario FROM datoscontacto WHERE idusuario=" + idRec, null);
							if (!c.moveToFirst()) {
								Log.i("Descarga de datos", "se descargaron los datos del contacto id:" + idRec);
								datos2 = GestorServidor.descargarDatosUsuario(idRec);
								if (datos2 != null && datos2.length() > 0) {
									json2 = datos2.getJSONObject(0);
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
						} else {
							c = baseDatos.rawQuery("SELECT idusuario FROM datoscontacto WHERE idusuario=" + idEm, null);
							if (!c.moveToFirst()) {
								Log.i("Descarga de datos", "se descargaron los datos del contacto id:" + idEm);
								datos2 = GestorServidor.descargarDatosUsuario(idEm);
								if (datos2 != null && datos2.length() > 0) {
									json2 = datos2.getJSONObject(0);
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
						// se notifica de los Mp recibidos
						if (recibidos) {
							notificarMP();
						}
					} catch (JSONException e) {
						// A malformed message skips only that message. Earlier inserts are kept.
						e.printStackTrace();
					}
				}
			}
			baseDatos.close();
		}
	}

	/**
	 * Actualiza la base de datos local con el id del ultimo nuevo anuncio de la busqueda
	 * 
	 * @param id
	 *            : id de la busqueda
	 * @param idUltimo
	 *            : id del ultimo anuncio
	 */
	private void actualizarBusqueda(int id, int idUltimo) {
		ContentValues reg = new ContentValues();
		reg.put("ultimoAnuncio", idUltimo);
		// Uses the connection that is already open. The caller must have opened baseDatos and
		// closes it afterwards.
		baseDatos.update("busquedas", reg, "id=" + id, null);
	}

	// METODOS PARA NOTIFICAR

	/**
	 * Muestra una notificacion al usuario, indicando que hay nuevos anuncios para una busquda configurada
	 */
	private void notificarBusqueda(Busqueda busq) {
		// obtenemos en manejador de las notificaciones
		NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// configuramos la notificación
		long hora = System.currentTimeMillis();
		Notification notif = new Notification(R.drawable.ic_search, getString(R.string.nuevo_anuncio_busqueda), hora);
		Context contexto = getApplicationContext();
		Intent notIntent = new Intent(contexto, MenuPrincipal.class);
		notIntent.putExtra("busqueda", busq.getBusqueda());
		notIntent.putExtra("ciudad", busq.getCiudad());
		notIntent.putExtra("provincia", busq.getProvincia());
		notIntent.putExtra("categoria", busq.getCategoria());
		notIntent.putExtra("subCateg", busq.getSubCategoria());
		PendingIntent contIntent = PendingIntent.getActivity(contexto, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// creamos el texto de las notificacion
		// creamos la lista de categorias y subcategorias para rellenar el titulo con el nombre
		ArrayList<Categoria> categs = new ArrayList<Categoria>();
		// Each entry is looked up below by its id with getPosition. Index 0 is the placeholder for
		// id 0.
		categs.add(new Categoria(0, getString(R.string.todas)));
		categs.addAll(getCategorias());
		ArrayList<Categoria> subCategs = new ArrayList<Categoria>();
		subCategs.add(new Categoria(0, getString(R.string.espacio)));
		subCategs.addAll(getSubCategorias());
		// adaptamos las categorias como datos para los Spinners
		ArrayAdapter<Categoria> adapter = new ArrayAdapter<Categoria>(this, android.R.layout.simple_spinner_item, categs);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// adaptamos las subcategorias como datos para los Spinners
		ArrayAdapter<Categoria> adapter2 = new ArrayAdapter<Categoria>(this, android.R.layout.simple_spinner_item, subCategs);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// preparamos el subtitulo que mostraremos
		String subTitulo = busq.getBusqueda();
		// Example: text "piso", category and subcategory above 0, ciudad "X" and empty provincia
		// give "piso-Cat/Sub-X". A subcategory without a category gets "-" instead of "/".
		if (busq.getCategoria() > 0) {
			subTitulo += "-" + String.valueOf(adapter.getItem(adapter.getPosition(new Categoria(busq.getCategoria(), ""))));
			if (busq.getSubCategoria() > 0) {
				subTitulo += "/" + String.valueOf(adapter2.getItem(adapter2.getPosition(new Categoria(busq.getSubCategoria(), ""))));
			}
		} else {
			if (busq.getSubCategoria() > 0) {
				subTitulo += "-" + String.valueOf(adapter2.getItem(adapter2.getPosition(new Categoria(busq.getSubCategoria(), ""))));
			}
		}
		// ciudad and provincia must be non-null; an empty string adds nothing.
		if (busq.getCiudad().length() > 0) {
			subTitulo += "-" + busq.getCiudad();
		}
		if (busq.getProvincia().length() > 0) {
			subTitulo += "-" + busq.getProvincia();
		}
		// establecemos la configuración
		notif.setLatestEventInfo(contexto, getString(R.string.nuevo_anuncio_busqueda), subTitulo, contIntent);
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.defaults |= Notification.DEFAULT_SOUND;
		notManager.notify(ID_NOTIF_BUSQ, notif);
	}

	/**
	 * Muestra una notificacion al usuario, indicando que hay nuevos mensajes privados
	 */
	private void notificarMP() {
		// obtenemos en manejador de las notificaciones
		NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// configuramos la notificación
		long hora = System.currentTimeMillis();
		Notification notif = new Notification(R.drawable.ic_launcher, getString(R.string.nuevo_mp), hora);
		Context contexto = getApplicationContext();
		Intent notIntent = new Intent(contexto, BuzonMensPriv.class);
		PendingIntent contIntent = PendingIntent.getActivity(contexto, 0, notIntent, 0);
		notif.setLatestEventInfo(contexto, getString(R.string.nuevo_mp), null, contIntent);
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.defaults |= Notification.DEFAULT_SOUND;
		notManager.notify(ID_NOTIF_MP, notif);
	}

	/**
	 * Notifica al usuario quien hubo nuevas acciones sobre el control de grupos (Autorizacion en grupos, cesion de control de algun grupo
	 * 
	 * @param grupos
	 *            : Listado de los grupos afectados
	 * @param tipo
	 *            : 1=autorizaciones en grupos privados pendientes 2=cesion de control sobre grupos favoritos
	 */
	private void notificarCambioGrupo(ArrayList<Grupo> grupos, int tipo) {
		// obtenemos en manejador de las notificaciones
		NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// configuramos la notificacion
		long hora = System.currentTimeMillis();
		String mens;
		Grupo grupo;
		// tipo 1 uses the authorization texts and any other value uses the control-transfer texts.
		// The plural form is used when there is more than one group.
		if (tipo == 1) {
			if (grupos.size() > 1) {
				mens = getString(R.string.has_sido_autorizado_en_grupos);
			} else {
				mens = getString(R.string.has_sido_autorizado_en_grupo);
			}
		} else {
			if (grupos.size() > 1) {
				mens = getString(R.string.te_cedieron_control_en_grupos);
			} else {
				mens = getString(R.string.te_cedieron_control_en_grupo);
			}
		}
		Notification notif = new Notification(R.drawable.ic_launcher, mens, hora);
		Context contexto = getApplicationContext();
		String nombGrupo = null;
		Intent notIntent;
		// A single group opens AnunciosGrupo directly. For tipo 1 the list holds only ids, so name
		// and type come from the local table. For tipo 2 the server's Grupo is used as is. Several
		// groups open the favorites list with no group name.
		if (grupos.size() == 1) {
			if (tipo == 1) {
				grupo = completarGrupo(grupos.get(0).getId());
			} else {
				grupo = grupos.get(0);
			}
			nombGrupo = grupo.getNombre();
			notIntent = new Intent(contexto, AnunciosGrupo.class);
			notIntent.putExtra("idGrupo", grupo.getId());
			if (tipo == 2) {
				// The "creador" extra is added only for transferred control.
				notIntent.putExtra("creador", true);
			}
			notIntent.putExtra("tipo", grupo.getTipo());
		} else {
			notIntent = new Intent(contexto, ListaGrupos.class);
			notIntent.putExtra("favoritos", true);
		}
		// metodo para eliminar de la pila de activitys todas las anteriores a esta
		notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int idNotif = tipo == 1 ? ID_NOTIF_AUTORIZADO : ID_NOTIF_CONTROL_GRUPO;
		PendingIntent contIntent = PendingIntent.getActivity(contexto, idNotif, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notif.setLatestEventInfo(contexto, mens, nombGrupo, contIntent);
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.defaults |= Notification.DEFAULT_SOUND;
		notManager.notify(idNotif, notif);
	}

	/**
	 * Lanza una notificacion indicando que hubo nuevos anuncios en grupos favoritos(que pertenece el usuario)
	 */
	private void notificarAnunciosGrupo() {
		// obtenemos en manejador de las notificaciones
		NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// configuramos la notificacion
		long hora = System.currentTimeMillis();
		Notification notif = new Notification(R.drawable.ic_launcher, getString(R.string.nuevos_anuncios_en_grupos), hora);
		Context contexto = getApplicationContext();
		Intent notIntent = new Intent(contexto, ListaGrupos.class);
		notIntent.putExtra("favoritos", true);
		// metodo para eliminar de la pila de activitys todas las anteriores a esta
		notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contIntent = PendingIntent.getActivity(contexto, 0, notIntent, 0);
		notif.setLatestEventInfo(contexto, getString(R.string.nuevos_anuncios_en_grupos), null, contIntent);
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.defaults |= Notification.DEFAULT_SOUND;
		notManager.notify(ID_NOTIF_ANUNCIO_GRUPO, notif);

	}

	// ABRIR BASE DE DATOS
	private boolean abrirBaseDatos() {
		// Each call builds a new helper and overwrites the shared baseDatos field. Callers close
		// it when done.
		BaseDatosLocal baseDatosHelper = new BaseDatosLocal(this, "DBTablon", null, 1);
		baseDatos = baseDatosHelper.getWritableDatabase();
		return baseDatos != null;

	}

	// OBTENER CATEGORIAS LOCAL
	// Both helpers use a database of their own, as notificarBusqueda calls them while
	// actualizarBusquedas still reads through baseDatos.
	private ArrayList<Categoria> getCategorias() {
		Cursor cur;
		ArrayList<Categoria> categs = new ArrayList<Categoria>();

		SQLiteDatabase baseDatos = new BaseDatosLocal(this, "DBTablon", null, 1).getWritableDatabase();
		if (baseDatos != null) {
			// Column 0 is the id and column 1 the name.
			cur = baseDatos.rawQuery("SELECT * FROM categorias ORDER BY nombre", null);
			if (cur.moveToFirst()) {
				do {
					categs.add(new Categoria(cur.getInt(0), cur.getString(1)));
				} while (cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}
		return categs;
	}

	// OBTENER SUBCATEGORIAS LOCAL
	private ArrayList<Categoria> getSubCategorias() {
		ArrayList<Categoria> categs = new ArrayList<Categoria>();
		SQLiteDatabase baseDatos = new BaseDatosLocal(this, "DBTablon", null, 1).getWritableDatabase();
		if (baseDatos != null) {
			Cursor cur = baseDatos.rawQuery("SELECT * FROM subcategorias ORDER BY nombre", null);
			if (cur.moveToFirst()) {
				do {
					categs.add(new Categoria(cur.getInt(0), cur.getString(1)));
				} while (cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}
		return categs;
	}
}
