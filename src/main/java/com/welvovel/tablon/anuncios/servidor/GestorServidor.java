/*
 * Wraps every request the board app makes to its server. Each static method builds a flat list of
 * alternating field names and values, always starting with the "UsuarioBD" and "ContrasenaBD"
 * pairs, then appends a script name to URL and hands both to a new Post's getServerData. The
 * JSONArray reply is returned as is, reduced to a flag or an id, or turned into Mensaje, Grupo,
 * Usuario and Categoria objects. No method rethrows: failures are logged and become null, an empty
 * list, 0, false or, for a few checks, a default of true. The class keeps no state beyond its
 * constants, and only the two ad loaders write into the category adapters their callers pass in.
 */
package com.welvovel.tablon.anuncios.servidor;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.welvovel.tablon.anuncios.utils.Categoria;
import com.welvovel.tablon.anuncios.utils.Grupo;
import com.welvovel.tablon.anuncios.utils.Mensaje;
import com.welvovel.tablon.anuncios.utils.Usuario;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and each request creates its own Post, so calls share nothing but the
 * constants below and can be made in any order.
 */
public class GestorServidor {

	// The board server's address; the system property "tablon.servidor" points it elsewhere.
	public static final String URL = System.getProperty("tablon.servidor", "https://board-server.example/android/");
	/**
	 * Sent as the value of "UsuarioBD" in every request; together with PASS_BD these always form
	 * the first two name/value pairs of the list.
	 */
	private static final String USER_BD = "DB_USER_PLACEHOLDER";
	/**
	 * Sent as the value of "ContrasenaBD", always right after the USER_BD pair.
	 */
	private static final String PASS_BD = "DB_PASSWORD_PLACEHOLDER";

	/**
	 * Sets the user's authorization in the group, sending the flag as "1" or "0". The reply is
	 * ignored and errors are only printed, so the caller gets no sign of whether the change took
	 * effect.
	 */
	public static void autorizarUsuario(int idGrupo, int idUsuario, boolean autorizado) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		parametros.add("autorizado");
		if(autorizado) {
			parametros.add("1");
		} else {
			parametros.add("0");
		}
		try {
			Post post = new Post();
			post.getServerData(parametros, URL+"autorizarusuario.php");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports an ad on behalf of user id. The report carries a date and time taken on the device
	 * and turned into UTC wall-clock fields before sending.
	 */
	public static void denunciarAnuncio(int idAnuncio, int id) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idUsuario");
		parametros.add(String.valueOf(id));
		parametros.add("idAnuncio");
		parametros.add(String.valueOf(idAnuncio));
		// Fecha y hora en UTC
		Date date = new Date();
		// getTimezoneOffset gives the minutes to add to local time to reach UTC, positive west of
		// Greenwich. Times 60000 this is milliseconds; even a 14-hour zone gives only 50,400,000,
		// so the int product cannot overflow.
		long miliActual = date.getTime();
		long miliAux = date.getTimezoneOffset()*60000;
		// Moving the instant by the offset makes the local-time getters below read UTC fields. At
		// UTC+2 the offset is -120, so 7,200,000 ms are taken off and a local 14:30 reads as
		// 12:30.
		miliActual += miliAux;
		date = new Date(miliActual);
		// The fields are joined without zero padding, so a time of 09:05 is sent as "9:5".
		String hora = date.getHours()+":"+date.getMinutes();
		// getYear counts from 1900 and getMonth from 0, hence the +1900 and +1. A getMonth of 2 is
		// sent as month 3, and the day and month are not padded either.
		String fecha = (date.getYear()+1900)+"-"+(date.getMonth()+1)+"-"+date.getDate();
		parametros.add("fecha");
		parametros.add(fecha);
		parametros.add("hora");
		parametros.add(hora);
		try {
			Post post = new Post();
			post.getServerData(parametros, URL+"denunciaranuncio.php");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks a user up by numeric id and returns the reply array untouched. null means the request
	 * threw, and an empty array means the server sent no row.
	 */
	public static JSONArray descargarDatosUsuario(int idUsuario) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Id");
		parametros.add(String.valueOf(idUsuario));
		JSONArray jsonDatos = null;
		try {
			Post post = new Post();
			jsonDatos = post.getServerData(parametros, URL+"leerusuario.php");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonDatos;
	}

	/**
	 * Same lookup as the id version and the same script, but this one sends a "Nick" field instead
	 * of "Id".
	 */
	public static JSONArray descargarDatosUsuario(String nick) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Nick");
		parametros.add(nick);
		JSONArray jsonDatos = null;
		try {
			Post post = new Post();
			jsonDatos = post.getServerData(parametros, URL+"leerusuario.php");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonDatos;
	}

	/**
	 * Runs a search combining category, subcategory, text and place. completos chooses the script:
	 * true asks filtrarmensajes.php, and false asks consultabusquedasguardadas.php. Both receive
	 * exactly the same fields.
	 */
	public static JSONArray descargarFiltroBusqueda(int categ, int subCateg, String busq, String ciud, String prov, int pagina, int cant, boolean completos) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Categoria");
		parametros.add(String.valueOf(categ));
		parametros.add("Subcategoria");
		parametros.add(String.valueOf(subCateg));
		parametros.add("Busqueda");
		// String.valueOf turns a null search into the four-letter text "null", whereas
		// descargarMensajesBusqueda adds its text as is.
		parametros.add(String.valueOf(busq));
		parametros.add("Idioma");
		// getISO3Language gives the device language as a three-letter code such as "spa" or "eng".
		// The server gets it unfiltered here, unlike the category downloads, which narrow it to
		// three values.
		parametros.add(Locale.getDefault().getISO3Language());
		parametros.add("Pagina");
		parametros.add(String.valueOf(pagina));
		parametros.add("Cantidad");
		parametros.add(String.valueOf(cant));
		parametros.add("Ciudad");
		parametros.add(ciud);
		parametros.add("Provincia");
		parametros.add(prov);
		JSONArray jsonDatos = null;
		try {
			Post post = new Post();
			if(completos) {
				jsonDatos = post.getServerData(parametros, URL+"filtrarmensajes.php");
			} else {
				jsonDatos = post.getServerData(parametros, URL+"consultabusquedasguardadas.php");
			}
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return jsonDatos;
	}

	/**
	 * Text and place search with no category fields, sent to buscarmensajes.php. Pagina and
	 * Cantidad pass through unchanged; null means the request threw.
	 */
	public static JSONArray descargarMensajesBusqueda(String busq, String ciud, String prov, int pagina, int cant) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Busqueda");
		parametros.add(busq);
		parametros.add("Idioma");
		parametros.add(Locale.getDefault().getISO3Language());
		parametros.add("Pagina");
		parametros.add(String.valueOf(pagina));
		parametros.add("Cantidad");
		parametros.add(String.valueOf(cant));
		parametros.add("Ciudad");
		parametros.add(ciud);
		parametros.add("Provincia");
		parametros.add(prov);
		JSONArray jsonDatos = null;
		try {
			Post post = new Post();
			jsonDatos = post.getServerData(parametros, URL+"buscarmensajes.php");
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return jsonDatos;
	}

	/**
	 * Category and subcategory filter sent to the same script as descargarFiltroBusqueda with
	 * completos true, but without the Busqueda, Ciudad and Provincia pairs.
	 */
	public static JSONArray descargarMensajesFiltrados(int categ, int subcateg, int pagina, int cant) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Categoria");
		parametros.add(String.valueOf(categ));
		parametros.add("Subcategoria");
		parametros.add(String.valueOf(subcateg));
		parametros.add("Idioma");
		parametros.add(Locale.getDefault().getISO3Language());
		parametros.add("Pagina");
		parametros.add(String.valueOf(pagina));
		parametros.add("Cantidad");
		parametros.add(String.valueOf(cant));
		JSONArray jsonDatos = null;
		try {
			Post post = new Post();
			jsonDatos = post.getServerData(parametros, URL+"filtrarmensajes.php");
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return jsonDatos;
	}

	/**
	 * Fetches the list of offensive words. Only the two credential pairs are sent, so the reply
	 * cannot vary by user or language.
	 */
	public static JSONArray descargarPalabrasOfensivas() {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		JSONArray jsonDatos = null;
		try {
			Post post = new Post();
			jsonDatos = post.getServerData(parametros, URL+"leerpalabrasofensivas.php");
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return jsonDatos;
	}

	/**
	 * The reply is never inspected: true only means getServerData returned without throwing, and
	 * false means it threw and the error was logged.
	 */
	public static boolean eliminarAnuncioPropio(int idAnuncio) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Id");
		parametros.add(String.valueOf(idAnuncio));
		try {
			Post post = new Post();
			post.getServerData(parametros, URL+"eliminaranuncio.php");
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Deletes a private message, sending the user id as "Idusuario" alongside the message "Id".
	 * Errors are only logged and nothing is returned.
	 */
	public static void eliminarMp(int idMp, int idUsuario) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Id");
		parametros.add(String.valueOf(idMp));
		parametros.add("Idusuario");
		parametros.add(String.valueOf(idUsuario));
		try {
			Post post = new Post();
			post.getServerData(parametros, URL+"eliminarmp.php");
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
	}

	/**
	 * Posts a new ad and returns the raw reply, or null if the request threw. Unlike the listing
	 * calls, the language comes from the caller and not from the device locale.
	 */
	public static JSONArray enviarMensaje(int idUsuario, int categ, int subCateg, String precio, String texto, boolean mostrarDatos, String idioma, String ciudad, String provincia, int idGrupo) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idusuario");
		parametros.add(String.valueOf(idUsuario));
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		parametros.add("Categoria");
		parametros.add(String.valueOf(categ));
		parametros.add("Subcategoria");
		parametros.add(String.valueOf(subCateg));
		parametros.add("Idioma");
		parametros.add(idioma);
		parametros.add("Precio");
		parametros.add(precio);
		parametros.add("Texto");
		parametros.add(texto);
		parametros.add("Ciudad");
		parametros.add(ciudad);
		parametros.add("Provincia");
		parametros.add(provincia);
		// Both branches use the same field name "Mostrardatos" and differ only in the value, "1"
		// or "0".
		if(mostrarDatos) {
			parametros.add("Mostrardatos");
			parametros.add("1");
		} else {
			parametros.add("Mostrardatos");
			parametros.add("0");
		}
		JSONArray jsonDatos = null;
		try {
			Post post = new Post();
			jsonDatos = post.getServerData(parametros, URL+"agregarmensaje.php");
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return jsonDatos;
	}

	/**
	 * Sends a private message addressed by the receiver's nick. The hora and fecha strings are
	 * passed through exactly as the caller formats them.
	 */
	public static int enviarMensajePrivado(int idEmisor, String nickReceptor, String texto, String asunto, int idAnuncio, int estado, String hora, String fecha) {
		// Stays 0 unless the reply's first row has an "id". An empty reply, a missing key or a
		// failed request therefore all give 0.
		int resultado = 0;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idemisor");
		parametros.add(String.valueOf(idEmisor));
		parametros.add("Nickreceptor");
		parametros.add(nickReceptor);
		parametros.add("Texto");
		parametros.add(texto);
		parametros.add("Asunto");
		parametros.add(asunto);
		parametros.add("Idanuncio");
		parametros.add(String.valueOf(idAnuncio));
		parametros.add("Estado");
		parametros.add(String.valueOf(estado));
		parametros.add("Hora");
		parametros.add(hora);
		parametros.add("Fecha");
		parametros.add(fecha);
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"enviarmenspriv.php");
			if(datos != null && datos.length()>0) {
				resultado = datos.getJSONObject(0).getInt("id");	
			}
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return resultado;
	}

	/**
	 * Checks whether the email is taken, sending the user id as well. Here idUser is added as an
	 * Integer rather than a String, which this untyped list accepts.
	 */
	public static boolean existeMail(String email, int idUser) {
		boolean resultado = false;
		ArrayList parametros = new ArrayList();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Email");
		parametros.add(email);
		parametros.add("Idusuario");
		parametros.add(idUser);
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"existeemail.php");
			// Any row in the reply counts as a match. An empty reply, null or a failure leaves the
			// result false.
			if(datos != null && datos.length()>0) {
				if(datos.length() != 0) {
					resultado = true;					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	public static boolean existeUsuario(String user) {
		// Starts true, and only a first row whose "id" is 0 makes it false. A failed request or an
		// empty reply therefore reports the user as existing: {"id":0} gives false, while
		// {"id":12} or no row gives true.
		boolean resultado = true;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Usuario");
		parametros.add(user);
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"existeusuario.php");
			if(datos != null && datos.length()>0) {
				if(datos.getJSONObject(0).getInt("id")==0) {
					resultado = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	/**
	 * Returns the first row of the ad's reply as a JSONObject, or null when the reply is empty or
	 * the request failed.
	 */
	public static JSONObject getAnuncio(int id) {
		JSONObject resultado = null;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idmensaje");
		parametros.add(String.valueOf(id));
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"leermensaje.php");
			if(datos != null && datos.length()>0) {
				resultado = datos.getJSONObject(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	/**
	 * Returns the user's own ads as raw JSON, or null if the request threw.
	 */
	public static JSONArray getAnunciosUsuario(int idUsuario) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Id");
		parametros.add(String.valueOf(idUsuario));
		JSONArray jsonDatos = null;
		try {
			Post post = new Post();
			jsonDatos = post.getServerData(parametros, URL+"getanunciosusuario.php");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonDatos;
	}

	/**
	 * Builds a two-row table with one column per reply object: row 0 holds "idgrupo" and row 1
	 * holds "id". For example, [{idgrupo:4,id:17},{idgrupo:9,id:30}] gives {{4,9},{17,30}}.
	 */
	public static int[][] getUltimosAnunciosGrupos(int idUsuario) {
		int[][] retorno = null;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idioma");
		parametros.add(Locale.getDefault().getISO3Language());
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		try {
			Post post = new Post();
			JSONArray json = post.getServerData(parametros, URL+"getultimosanunciosgrupos.php");
			if(json != null && json.length()>0) {
				// Sized only after the reply is known to be non-empty, so an empty reply leaves
				// the result null rather than a table with zero columns.
				retorno = new int[2][json.length()];
				for(int i = 0; i < json.length(); i++) {
					JSONObject datos = json.getJSONObject(i);
					retorno[0][i] = datos.getInt("idgrupo");
					retorno[1][i] = datos.getInt("id");
				}
			}
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
			// A missing key in any object discards the whole table, so callers never get a partly
			// filled table.
			retorno = null;
		}
		return retorno;
	}

	/**
	 * Only an "autorizado" value of exactly 1 in the first row counts. Any other number, an empty
	 * reply or a failure gives false.
	 */
	public static boolean isAutorizado(int idGrupo, int idUsuario) {
		boolean retorno = false;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		try {
			Post post = new Post();
			JSONArray json = post.getServerData(parametros, URL+"isautorizado.php");
			if(json != null && json.length()>0) {
				if(json.getJSONObject(0).getInt("autorizado") == 1) {
					retorno = true;
				} else {
					retorno = false;
				}
			}
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return retorno;
	}

	/**
	 * Fetches the user's private message list from leerlistamp2.php, sending idMayor as "Idmayor".
	 * Returns the raw reply, or null on failure.
	 */
	public static JSONArray getListaMp(int idMayor, int idUser) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idmayor");
		parametros.add(String.valueOf(idMayor));
		parametros.add("Idusuario");
		parametros.add(String.valueOf(idUser));
		JSONArray json = null;
		try {
			Post post = new Post();
			json = post.getServerData(parametros, URL+"leerlistamp2.php");
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return json;
	}

	/**
	 * Returns the first row of the private message reply, or null when there is none or the
	 * request failed.
	 */
	public static JSONObject getMensajePrivado(int idMens) {
		JSONObject resultado = null;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idmens");
		parametros.add(String.valueOf(idMens));
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"leermenspriv.php");
			if(datos != null && datos.length()>0) {
				resultado = datos.getJSONObject(0);
			}
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return resultado;
	}

	/**
	 * Gives a category or subcategory that the start's update has not brought yet a blank name, so
	 * that an ad in it, and those after it, are still listed.
	 */
	public static void agregarSiFalta(ArrayAdapter<Categoria> categorias, int id) {
		// ArrayAdapter.getPosition finds an item by equals, so this probe with a blank name
		// matches an existing entry only as far as Categoria's equals ignores the name.
		if(categorias.getPosition(new Categoria(id, "")) < 0) {
			// A missing entry is added at the end of the adapter, which changes what the caller's
			// spinner or list shows.
			categorias.add(new Categoria(id, ""));
		}
	}

	/**
	 * Loads one page of ads from the groups the user belongs to. Each ad's category and
	 * subcategory names are resolved through the two adapters, and any id the adapters lack is
	 * first added to them.
	 */
	public static ArrayList<Mensaje> getAnunciosGruposUsuario(int idUsuario, int pagina, int cant, ArrayAdapter<Categoria> categs, ArrayAdapter<Categoria> subCategs) {
		ArrayList<Mensaje> anuncios = new ArrayList<Mensaje>();
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idioma");
		parametros.add(Locale.getDefault().getISO3Language());
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		parametros.add("Pagina");
		parametros.add(String.valueOf(pagina));
		parametros.add("Cantidad");
		parametros.add(String.valueOf(cant));
		try {
			Post post = new Post();
			JSONArray array = post.getServerData(parametros, URL+"getanunciosgrupousuario.php");
			if(array != null && array.length() > 0) {
				for(int i=0; i<array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					// These two calls must come before the lookups below. Without them getPosition
					// returns -1, getItem(-1) throws, and the loop stops at that ad.
					agregarSiFalta(categs, json.getInt("categoria"));
					agregarSiFalta(subCategs, json.getInt("subcategoria"));
					// After agregarSiFalta the lookup always finds an entry. For an id added just
					// now, the name is the blank one, so the ad shows an empty category name.
					anuncios.add(new Mensaje(json.getInt("id"), json.getInt("idusuario"), json.getInt("mostrardatos"), json.getString("precio"), json.getString("texto"), json.getString("fecha"), categs.getItem(categs.getPosition(new Categoria(json.getInt("categoria"), ""))).getNombre(), subCategs.getItem(subCategs.getPosition(new Categoria(json.getInt("subcategoria"), ""))).getNombre(), json.getString("idioma"), json.getString("nombreusuario"), json.getString("ciudad"), json.getString("provincia"), json.getInt("idgrupo"), json.getInt("tipo")));
				}
			}
		} catch (Exception e) {
			// An exception on any row ends the loop, but the ads already built are still returned;
			// the list is never null.
			e.printStackTrace();
		}
		
		return anuncios;
	}

	/**
	 * Deletes the whole group through eliminargrupo.php; errors are only printed.
	 */
	public static void eliminarGrupo(int idGrupo) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		try {
			Post post = new Post();
			post.getServerData(parametros, URL+"eliminargrupo.php");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The overload that also takes a user id posts to eliminarusuariogrupo.php, sending both ids.
	 */
	public static void eliminarGrupo(int idGrupo, int idUsuario) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		try {
			Post post = new Post();
			post.getServerData(parametros, URL+"eliminarusuariogrupo.php");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Lists the group's authorized users as id and name pairs. The result is empty if the reply is
	 * null, empty or fails part way, and rows read before a failure are kept.
	 */
	public static ArrayList<Usuario> getUsuariosAutorizadosGrupo(int idGrupo) {
		ArrayList<Usuario> usuarios = new ArrayList<Usuario>();
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		try {
			Post post = new Post();
			JSONArray array = post.getServerData(parametros, URL+"getusuariosautgrupo.php");
			if(array != null && array.length() > 0) {
				for(int i=0; i<array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					usuarios.add(new Usuario(json.getInt("id"), json.getString("nombre")));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return usuarios;
	}
	
	/**
	 * Collects the "idgrupo" of every reply row in order. Repeated ids stay repeated, since
	 * nothing here removes duplicates.
	 */
	public static ArrayList<Integer> getGruposConUsuariosSinAutorizar(int idUsuario) {
		ArrayList<Integer> grupos = new ArrayList<Integer>();
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		try {
			Post post = new Post();
			JSONArray array = post.getServerData(parametros, URL+"getusuariosnoautgrupo.php");
			if(array != null && array.length() > 0) {
				for(int i=0; i<array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					grupos.add(new Integer(json.getInt("idgrupo")));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return grupos;
	}

	/**
	 * Lists all members of the group. Each Usuario is flagged authorized only when the row's
	 * "autorizado" is exactly 1.
	 */
	public static ArrayList<Usuario> getUsuariosGrupo(int idGrupo) {
		ArrayList<Usuario> usuarios = new ArrayList<Usuario>();
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		try {
			Post post = new Post();
			JSONArray array = post.getServerData(parametros, URL+"getusuariosgrupo.php");
			if(array != null && array.length() > 0) {
				for(int i=0; i<array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					usuarios.add(new Usuario(json.getInt("id"), json.getString("nombre"), (json.getInt("autorizado")==1)));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return usuarios;
	}

	/**
	 * Every row overwrites user, so with several rows the last one wins. The result is always
	 * built with true, and it is null when there is no row.
	 */
	public static Usuario getCreadorGrupo(int idGrupo) {
		Usuario user = null;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		try {
			Post post = new Post();
			JSONArray array = post.getServerData(parametros, URL+"getcreadorgrupo.php");
			if(array != null && array.length() > 0) {
				for(int i=0; i<array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					user = new Usuario(json.getInt("id"), json.getString("nombre"), true);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Same as getAnunciosGruposUsuario but pages through one group's ads by idGrupo. It has the
	 * same side effect on the caller's category adapters and the same need to add entries before
	 * looking them up.
	 */
	public static ArrayList<Mensaje> getAnunciosGrupo(int idGrupo, int pagina, int cant, ArrayAdapter<Categoria> categs, ArrayAdapter<Categoria> subCategs) {
		ArrayList<Mensaje> anuncios = new ArrayList<Mensaje>();
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idioma");
		parametros.add(Locale.getDefault().getISO3Language());
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		parametros.add("Pagina");
		parametros.add(String.valueOf(pagina));
		parametros.add("Cantidad");
		parametros.add(String.valueOf(cant));
		try {
			Post post = new Post();
			JSONArray array = post.getServerData(parametros, URL+"getanunciosgrupo.php");
			if(array != null && array.length() > 0) {
				for(int i=0; i<array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					agregarSiFalta(categs, json.getInt("categoria"));
					agregarSiFalta(subCategs, json.getInt("subcategoria"));
					anuncios.add(new Mensaje(json.getInt("id"), json.getInt("idusuario"), json.getInt("mostrardatos"), json.getString("precio"), json.getString("texto"), json.getString("fecha"), categs.getItem(categs.getPosition(new Categoria(json.getInt("categoria"), ""))).getNombre(), subCategs.getItem(subCategs.getPosition(new Categoria(json.getInt("subcategoria"), ""))).getNombre(), json.getString("idioma"), json.getString("nombreusuario"), json.getString("ciudad"), json.getString("provincia"), json.getInt("idgrupo"), json.getInt("tipo")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return anuncios;
	}

	/**
	 * Reports a connection when any network named "wifi" or "mobile" says it is connected. Other
	 * network types never count, whatever their state.
	 */
	public static boolean hayInternet(Activity actividad) {
		boolean hasConnectedWifi = false;
		boolean hasConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) actividad.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			// The type names are compared ignoring case, and the two checks are independent, so
			// one network can set at most the flag matching its own name.
			if (ni.getTypeName().equalsIgnoreCase("wifi"))
				if (ni.isConnected())
					hasConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("mobile"))
				if (ni.isConnected())
					hasConnectedMobile = true;
		}
		return hasConnectedWifi || hasConnectedMobile;
	}

	/**
	 * Same check as the Activity version, for callers running in a Service.
	 */
	public static boolean hayInternet(Service servicio) {
		boolean hasConnectedWifi = false;
		boolean hasConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) servicio.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("wifi"))
				if (ni.isConnected())
					hasConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("mobile"))
				if (ni.isConnected())
					hasConnectedMobile = true;
		}
		return hasConnectedWifi || hasConnectedMobile;
	}

	/**
	 * Fetches one page of the general ad listing in the device language. A failure is both printed
	 * and logged, and null is returned.
	 */
	public static JSONArray leerMensajes(int pagina, int cant) {
		ArrayList<String> parametros = new ArrayList<String>();

		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idioma");
		parametros.add(Locale.getDefault().getISO3Language());
		parametros.add("Pagina");
		parametros.add(String.valueOf(pagina));
		parametros.add("Cantidad");
		parametros.add(String.valueOf(cant));

		JSONArray jsonDatos = null;
		try {
			Post post = new Post();
			jsonDatos = post.getServerData(parametros, URL+"listarmensajes.php");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error mensajes", e.toString());
		}
		return jsonDatos;
	}

	/**
	 * Creates a group in the device language and returns the "id" from the reply's first row. 0
	 * means there was no row or the request failed.
	 */
	public static int crearGrupo(int idUsuario, String nombre, String descripcion, int tipo) {
		int resultado = 0;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		parametros.add("nombre");
		parametros.add(nombre);
		parametros.add("descripcion");
		parametros.add(descripcion);
		parametros.add("tipo");
		parametros.add(String.valueOf(tipo));
		parametros.add("Idioma");
		String idioma = Locale.getDefault().getISO3Language();
		parametros.add(idioma);
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"creargrupo.php");
			if(datos != null && datos.length()>0) {
				resultado = datos.getJSONObject(0).getInt("id");	
			}
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return resultado;
	}

	/**
	 * Sends the group's new name, description and type, and returns the reply's first "id", or 0
	 * on an empty reply or failure.
	 */
	public static int modificarGrupo(int idGrupo, int idUsuario, String nombre, String descripcion, int tipo) {
		int resultado = 0;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		parametros.add("nombre");
		parametros.add(nombre);
		parametros.add("descripcion");
		parametros.add(descripcion);
		parametros.add("tipo");
		parametros.add(String.valueOf(tipo));
		parametros.add("Idioma");
		String idioma = Locale.getDefault().getISO3Language();
		parametros.add(idioma);
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"modificargrupo.php");
			if(datos != null && datos.length()>0) {
				resultado = datos.getJSONObject(0).getInt("id");	
			}
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return resultado;
	}

	/**
	 * Builds a Grupo for every reply row. With no rows the loop simply does not run, so no length
	 * check is needed; null or a failure gives an empty list.
	 */
	public static ArrayList<Grupo> getGruposCedidos(int idUsuario) {
		ArrayList<Grupo> grupos = new ArrayList<Grupo>();
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"getgruposcedidos.php");
			if(datos != null) {
				for(int i=0; i<datos.length();i++) {
					JSONObject json = datos.getJSONObject(i);
					grupos.add(new Grupo(json.getInt("id"), json.getString("nombre"), json.getString("descripcion"), json.getInt("tipo"), json.getInt("creador")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return grupos;
	}

	/**
	 * Pages through all groups in the device language, turning each row into a five-field Grupo.
	 */
	public static ArrayList<Grupo> leerGrupos(int pagina, int cant) {
		ArrayList<Grupo> grupos = new ArrayList<Grupo>();
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Pagina");
		parametros.add(String.valueOf(pagina));
		parametros.add("Cantidad");
		parametros.add(String.valueOf(cant));
		parametros.add("Idioma");
		String idioma = Locale.getDefault().getISO3Language();
		parametros.add(idioma);
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"leergrupos.php");
			if(datos != null) {
				for(int i=0; i<datos.length();i++) {
					JSONObject json = datos.getJSONObject(i);
					grupos.add(new Grupo(json.getInt("id"), json.getString("nombre"), json.getString("descripcion"), json.getInt("tipo"), json.getInt("creador")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return grupos;
	}

	/**
	 * Searches groups by text; the paging and language fields match those of leerGrupos.
	 */
	public static ArrayList<Grupo> buscarGrupos(String texto, int pagina, int cant) {
		ArrayList<Grupo> grupos = new ArrayList<Grupo>();
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Busqueda");
		parametros.add(texto);
		parametros.add("Pagina");
		parametros.add(String.valueOf(pagina));
		parametros.add("Cantidad");
		parametros.add(String.valueOf(cant));
		parametros.add("Idioma");
		String idioma = Locale.getDefault().getISO3Language();
		parametros.add(idioma);
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"buscargrupos.php");
			if(datos != null) {
				for(int i=0; i<datos.length();i++) {
					JSONObject json = datos.getJSONObject(i);
					grupos.add(new Grupo(json.getInt("id"), json.getString("nombre"), json.getString("descripcion"), json.getInt("tipo"), json.getInt("creador")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return grupos;
	}

	/**
	 * Lists groups where the user is not authorized, building each Grupo with false as its extra
	 * argument.
	 */
	public static ArrayList<Grupo> leerGruposUsuarioNoAutorizado(int idUsuario) {
		ArrayList<Grupo> grupos = new ArrayList<Grupo>();
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"leergruposusuarionoaut.php");
			if(datos != null) {
				for(int i=0; i<datos.length();i++) {
					JSONObject json = datos.getJSONObject(i);
					grupos.add(new Grupo(json.getInt("id"), json.getString("nombre"), json.getString("descripcion"), json.getInt("tipo"), json.getInt("creador"), false));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return grupos;
	}

	/**
	 * Pages through the user's groups, passing each row's "maxid" to Grupo as the sixth argument.
	 */
	public static ArrayList<Grupo> leerGruposUsuario(int idUsuario, int pagina, int cant) {
		ArrayList<Grupo> grupos = new ArrayList<Grupo>();
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		parametros.add("Pagina");
		parametros.add(String.valueOf(pagina));
		parametros.add("Cantidad");
		parametros.add(String.valueOf(cant));
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"leergruposusuariologin.php");
			if(datos != null) {
				for(int i=0; i<datos.length();i++) {
					JSONObject json = datos.getJSONObject(i);
					grupos.add(new Grupo(json.getInt("id"), json.getString("nombre"), json.getString("descripcion"), json.getInt("tipo"), json.getInt("creador"), json.getInt("maxid")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return grupos;
	}

	/**
	 * Every row overwrites grupo, so the last row wins. The result is null when the reply is empty
	 * or fails.
	 */
	public static Grupo leerGrupo(int idGrupo) {
		Grupo grupo = null;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"leergrupo.php");
			if(datos != null) {
				for(int i=0; i<datos.length();i++) {
					JSONObject json = datos.getJSONObject(i);
					grupo = new Grupo(json.getInt("id"), json.getString("nombre"), json.getString("descripcion"), json.getInt("tipo"), json.getInt("creador"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return grupo;
	}

	/**
	 * Any row in the reply means the name is taken. An empty reply or a failure both report it as
	 * free.
	 */
	public static boolean existeGrupo(String nombre) {
		boolean resultado = false;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("nombre");
		parametros.add(nombre);
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"existegrupo.php");
			if(datos != null && datos.length()>0) {
				resultado = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	public static boolean limiteAnunciosSuperado(int idUsuario, int cant) {
		// Starts true, and only a first-row "cant" strictly below the given limit clears it. With
		// a limit of 5, a count of 3 gives false and 5 gives true; an empty reply or a failure
		// also counts as over the limit.
		boolean resultado = true;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idusuario");
		parametros.add(String.valueOf(idUsuario));
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"cantidadanuncios.php");
			if(datos != null && datos.length()>0) {
				if(datos.getJSONObject(0).getInt("cant")<cant) {
					resultado = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	/**
	 * Returns the user id from the first row, or one of two other values. 0 means the server
	 * answered with no row, and -1 means the reply was null or the request threw. Callers can tell
	 * wrong credentials from a connection problem this way.
	 */
	public static int loginUsuario(String user, String pass) {
		int id = 0;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Usuario");
		parametros.add(user);
		parametros.add("Pass");
		parametros.add(pass);
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"login.php");
			if(datos != null && datos.length()>0) {
				if(datos.length()!=0) {
					id = datos.getJSONObject(0).getInt("id");
				}
			} else if(datos == null){
				id = -1;
			}
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
			id = -1;
		}
		return id;
	}

	/**
	 * Sends the same fields as enviarMensaje, keyed by "Idanuncio" instead of the user id. Returns
	 * the raw reply, or null if the request threw.
	 */
	public static JSONArray modificarAnuncio(int idAnuncio, int categ, int subCateg, String precio, String texto, boolean mostrarDatos, String idioma, String ciudad, String provincia, int idGrupo) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idanuncio");
		parametros.add(String.valueOf(idAnuncio));
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		parametros.add("Categoria");
		parametros.add(String.valueOf(categ));
		parametros.add("Subcategoria");
		parametros.add(String.valueOf(subCateg));
		parametros.add("Idioma");
		parametros.add(idioma);
		parametros.add("Precio");
		parametros.add(precio);
		parametros.add("Texto");
		parametros.add(texto);
		parametros.add("Ciudad");
		parametros.add(ciudad);
		parametros.add("Provincia");
		parametros.add(provincia);
		if(mostrarDatos) {
			parametros.add("Mostrardatos");
			parametros.add("1");
		} else {
			parametros.add("Mostrardatos");
			parametros.add("0");
		}
		JSONArray jsonDatos = null;
		try {
			Post post = new Post();
			jsonDatos = post.getServerData(parametros, URL+"modificaranuncio.php");
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return jsonDatos;
	}

	/**
	 * True only means the request did not throw, since the reply is not read; false follows a
	 * logged failure.
	 */
	public static boolean modificarDatosUsuario(int idUsuario, String nombre, String direccion, String telefono, String email) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idusuario");
		parametros.add(String.valueOf(idUsuario));
		parametros.add("Nombre");
		parametros.add(nombre);
		parametros.add("Direccion");
		parametros.add(direccion);
		parametros.add("Telefono");
		parametros.add(telefono);
		parametros.add("Email");
		parametros.add(email);
		try {
			Post post = new Post();
			post.getServerData(parametros, URL+"modificardatosusuario.php");
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Changes nick and password together; the result has the same meaning as in
	 * modificarDatosUsuario.
	 */
	public static boolean modificarUsuario(int idUsuario, String nick, String pass) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Idusuario");
		parametros.add(String.valueOf(idUsuario));
		parametros.add("Nick");
		parametros.add(nick);
		parametros.add("Pass");
		parametros.add(pass);
		try {
			Post post = new Post();
			post.getServerData(parametros, URL+"modificarusuario.php");
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Downloads categories (Tipo "C") and sends idMayor as "max". Every row becomes a Categoria; a
	 * failure part way keeps the rows already read.
	 */
	public static ArrayList<Categoria> obtenerCategorias(int idMayor) {
		ArrayList<Categoria> categs = new ArrayList<Categoria>();
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Tipo");
		parametros.add("C");
		parametros.add("idioma");
		String idioma = Locale.getDefault().getISO3Language();
		// Only three languages pass through; any other falls back to English, so a device in
		// French ("fra") asks for "eng".
		if(idioma.equalsIgnoreCase("spa")||idioma.equalsIgnoreCase("eng")|| idioma.equalsIgnoreCase("zho")) {
			parametros.add(idioma);
		} else {
			parametros.add("eng");
		}
		parametros.add("max");
		parametros.add(String.valueOf(idMayor));
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"descargarcateg.php");
			if(datos != null && datos.length()>0) {
				for(int i=0; i<datos.length();i++) {
					JSONObject json = datos.getJSONObject(i);
					categs.add(new Categoria(json.getInt("id"), json.getString("nombre")));
				}
			}
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return categs;

	}

	/**
	 * Identical to obtenerCategorias except that Tipo is "SC". Both ask the same script, so this
	 * field alone selects subcategories.
	 */
	public static ArrayList<Categoria> obtenerSubCategorias(int idMayor) {
		ArrayList<Categoria> categs = new ArrayList<Categoria>();
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Tipo");
		parametros.add("SC");
		parametros.add("idioma");
		String idioma = Locale.getDefault().getISO3Language();
		if(idioma.equalsIgnoreCase("spa")||idioma.equalsIgnoreCase("eng")|| idioma.equalsIgnoreCase("zho")) {
			parametros.add(idioma);
		} else {
			parametros.add("eng");
		}
		parametros.add("max");
		parametros.add(String.valueOf(idMayor));
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"descargarcateg.php");
			if(datos != null && datos.length()>0) {
				for(int i=0; i<datos.length();i++) {
					JSONObject json = datos.getJSONObject(i);
					categs.add(new Categoria(json.getInt("id"), json.getString("nombre")));
				}
			}
		} catch (Exception e) {
			Log.e("Error servidor", e.toString());
		}
		return categs;
	}

	/**
	 * Registers a user and returns the new id from the first row. 0 means there was no row or the
	 * request failed.
	 */
	public static int registrarUsuario(String user, String pass, String nombre, String direc, String email, String telef) {
		int id = 0;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("Usuario");
		parametros.add(user);
		parametros.add("Pass");
		parametros.add(pass);
		parametros.add("Nombre");
		parametros.add(nombre);
		parametros.add("Direccion");
		parametros.add(direc);
		parametros.add("Email");
		parametros.add(email);
		parametros.add("Telefono");
		parametros.add(telef);
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"registrar.php");
			if(datos != null && datos.length()>0) {
				id = datos.getJSONObject(0).getInt("id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Adds the user to the group, with the authorization flag sent as "1" or "0" as in
	 * autorizarUsuario. The reply is ignored.
	 */
	public static void unirseaGrupo(int idUsuario, int idGrupo, boolean autorizado) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		parametros.add("idGrupo");
		parametros.add(String.valueOf(idGrupo));
		parametros.add("autorizado");
		if(autorizado) {
			parametros.add("1");
		} else {
			parametros.add("0");
		}
		try {
			Post post = new Post();
			post.getServerData(parametros, URL+"unirseagrupo.php");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The arguments arrive blocked-user first, but the list sends the acting user's "idUsuario"
	 * before "idUsuarioBloqueado".
	 */
	public static void bloquearUsuario(int idUsuarioBloqueado, int idUsuario) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		parametros.add("idUsuarioBloqueado");
		parametros.add(String.valueOf(idUsuarioBloqueado));
		try {
			Post post = new Post();
			post.getServerData(parametros, URL+"bloquearusuario.php");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes bloquearUsuario with the same argument order and fields, posting to
	 * desbloquearusuario.php.
	 */
	public static void desbloquearUsuario(int idUsuarioBloqueado, int idUsuario) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		parametros.add("idUsuarioBloqueado");
		parametros.add(String.valueOf(idUsuarioBloqueado));
		try {
			Post post = new Post();
			post.getServerData(parametros, URL+"desbloquearusuario.php");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any row in the reply means idUsuario has blocked idEmisor. An empty reply or a failure both
	 * report no block.
	 */
	public static boolean isBloqueado(int idEmisor, int idUsuario) {
		boolean bloqueado = false;
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idEmisor");
		parametros.add(String.valueOf(idEmisor));
		parametros.add("idUsuario");
		parametros.add(String.valueOf(idUsuario));
		try {
			Post post = new Post();
			JSONArray datos = post.getServerData(parametros, URL+"isusuariobloqueado.php");
			if(datos != null && datos.length()>0) {
				if(datos.length()!=0) {
					bloqueado = true;					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bloqueado;
	}
	
	/**
	 * Approves an ad and stamps it with a UTC date and time, built with the same offset shift and
	 * unpadded formatting as in denunciarAnuncio.
	 */
	public static void autorizarAnuncio(int idAnuncio) {
		ArrayList<String> parametros = new ArrayList<String>();
		parametros.add("UsuarioBD");
		parametros.add(USER_BD);
		parametros.add("ContrasenaBD");
		parametros.add(PASS_BD);
		parametros.add("idAnuncio");
		parametros.add(String.valueOf(idAnuncio));
		// Fecha y hora en UTC
		Date date = new Date();
		long miliActual = date.getTime();
		long miliAux = date.getTimezoneOffset()*60000;
		miliActual += miliAux;
		date = new Date(miliActual);
		String hora = date.getHours()+":"+date.getMinutes();
		String fecha = (date.getYear()+1900)+"-"+(date.getMonth()+1)+"-"+date.getDate();
		parametros.add("fecha");
		parametros.add(fecha);
		parametros.add("hora");
		parametros.add(hora);
		try {
			Post post = new Post();
			post.getServerData(parametros, URL+"autorizaranuncio.php");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
