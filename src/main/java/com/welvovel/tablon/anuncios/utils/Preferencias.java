/*
 * Stores the logged-in user's session data and app settings as key-value pairs in one private
 * SharedPreferences file, through static getters and setters keyed by string names. The user name
 * is Base64-encoded on save and decoded in getUser, while the other values are stored as given.
 * Saving credentials first stamps the stored version when none was recorded, and a daily ad
 * counter is keyed by the current day. Each write uses commit, which writes synchronously and
 * whose success result is ignored.
 */
package com.welvovel.tablon.anuncios.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

import java.util.Date;

public class Preferencias {

	/**
	 * Name of the single preferences file every method here reads and writes; renaming it would
	 * hide all previously saved values.
	 */
	private static final String DATOS_USUARIO = "DatosUsuario";

	/**
	 * Written into the version key by the guardarDatos overloads when the stored version still
	 * equals getVersion's default.
	 */
	private static final String VERSION = "1.10";

	/**
	 * Base64 with the DEFAULT flag, which pads and wraps lines at 76 characters. getBytes uses the
	 * platform default charset, matching the decoder below. A null input throws.
	 */
	public static String encriptarString(String orig) {
		return Base64.encodeToString(orig.getBytes(), Base64.DEFAULT);
	}

	/**
	 * Reverses encriptarString. Base64.decode throws IllegalArgumentException on malformed input,
	 * which getUser relies on.
	 */
	public static String desencriptarString(String s) {
		return new String(Base64.decode(s, Base64.DEFAULT));
	}

	/**
	 * The three guardarDatos overloads differ only in how many keys they overwrite. Keys not
	 * passed keep their previous values, so saving only the user leaves id and pass as they were.
	 */
	public static final void guardarDatos(Context ctx, String user, String pass, int id) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		// getVersion returns this literal only when no version key exists, so the check stamps
		// VERSION once and leaves any later value alone.
		if (getVersion(ctx).equals("-05.274")) {
			setVersion(ctx, VERSION);
		}
		Editor edit = pref.edit();
		edit.putInt("id", id);
		edit.putString("user", encriptarString(user));
		edit.putString("pass",pass );
		edit.commit();
	}
	public static final void guardarDatos(Context ctx, String user, String pass) {
		if (getVersion(ctx).equals("-05.274")) {
			setVersion(ctx, VERSION);
		}
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putString("user", encriptarString(user));
		edit.putString("pass",pass );
		edit.commit();
	}
	public static final void guardarDatos(Context ctx, String user) {
		if (getVersion(ctx).equals("-05.274")) {
			setVersion(ctx, VERSION);
		}
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putString("user", encriptarString(user));
		edit.commit();

	}

	public static final void setElementosPorPagina(Context ctx, int cant) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("cantidad", cant);
		edit.commit();
	}

	public static final int getElementosPorPagina(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		return pref.getInt("cantidad", 10);
	}

	public static final void setFrecuencia(Context ctx, long frec) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putLong("frecuencia", frec);
		edit.commit();
	}

	/**
	 * Counts ads per day. The key is day-month-year from java.util.Date, with a zero-based month
	 * and a year offset from 1900. A matching stored key increments the count; any other value,
	 * including the default, restarts it at 1 and records today's key.
	 */
	public static final void incCantAnuncios(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		Editor edit = pref.edit();
		Date date = new Date();
		String fecha = date.getDate() + "-" + date.getMonth() + "-" + date.getYear();
		// The default can never match, because getDate yields 1 to 31 without a leading zero, so a
		// missing fecha key always takes the reset branch.
		if (fecha.equals(pref.getString("fecha", "00-00-00"))) {
			edit.putInt("cantAnuncios", pref.getInt("cantAnuncios", 0) + 1);
		} else {
			edit.putInt("cantAnuncios", 1);
			edit.putString("fecha", fecha);
		}
		edit.commit();
	}

	/**
	 * Returns 0 rather than the stored count when the stored day key differs from today's, so a
	 * count from a previous day reads as zero without being cleared.
	 */
	public static final int getCantAnuncios(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		int cantidad = 0;
		Date date = new Date();
		String fecha = date.getDate() + "-" + date.getMonth() + "-" + date.getYear();
		if (fecha.equals(pref.getString("fecha", "00-00-00"))) {
			cantidad = pref.getInt("cantAnuncios", 0);
		}
		return cantidad;
	}

	public static final long getFrecuencia(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		// The default interval is 6 * 60 * 60 * 1000 = 21,600,000 milliseconds, which is six
		// hours.
		return pref.getLong("frecuencia", 6 * 60 * 60 * 1000);
	}

	/**
	 * The stored value is decoded before returning. If it is not valid Base64, the catch re-saves
	 * the raw text encoded and returns it as is, so the next call decodes cleanly. A missing key
	 * gives an empty string, which decodes to empty.
	 */
	public static final String getUser(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		String user = pref.getString("user", "");
		try {
			user = Preferencias.desencriptarString(user);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			guardarDatos(ctx, user);
		}
		return user;
	}

	public static final String getVersion(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		return pref.getString("version", "-05.274");
	}

	public static final void setVersion(Context ctx, String version) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		pref.edit().putString("version", version).commit();
	}

	public static final String getPass(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		return pref.getString("pass", "");
	}

	public static final int getId(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		return pref.getInt("id", 0);
	}

	public static final void setOnline(Context ctx, boolean online) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("online", online);
		edit.commit();
	}

	public static final boolean getOnline(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		return pref.getBoolean("online", false);
	}

	public static final void setNotificarAnunciosGrupo(Context ctx, boolean anunciosGrupo) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("anunciosGrupo", anunciosGrupo);
		edit.commit();
	}

	/**
	 * The group notification settings default to true, so they stay on until explicitly turned
	 * off.
	 */
	public static final boolean getNotificarAnunciosGrupo(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		return pref.getBoolean("anunciosGrupo", true);
	}

	public static final void setNotificarAceptadoGrupo(Context ctx, boolean aceptadoGrupo) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("aceptadoGrupo", aceptadoGrupo);
		edit.commit();
	}

	public static final boolean getNotificarAceptadoGrupo(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		return pref.getBoolean("aceptadoGrupo", true);
	}

	public static final void setNotificarCedidoGrupo(Context ctx, boolean cedidoGrupo) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("cedidoGrupo", cedidoGrupo);
		edit.commit();
	}

	public static final boolean getNotificarCedidoGrupo(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		return pref.getBoolean("cedidoGrupo", true);
	}

	/**
	 * Removes only the credential keys; settings, the version, the location and the ad counter
	 * survive logout.
	 */
	public static final void cerrarSesion(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.remove("id");
		edit.remove("user");
		edit.remove("pass");
		edit.commit();
	}

	public static void guardarCiudadProvincia(Context ctx, String ciudad, String provincia) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putString("ciudad", ciudad);
		edit.putString("provincia", provincia);
		edit.commit();
	}

	public static String getCiudad(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		return pref.getString("ciudad", "");
	}

	public static String getProvincia(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		return pref.getString("provincia", "");
	}

	public static void setRecibirMp(Context ctx, boolean b) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("recibirMP", b);
		edit.commit();
	}

	public static boolean recibirMP(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(DATOS_USUARIO, ctx.MODE_PRIVATE);
		return pref.getBoolean("recibirMP", true);
	}
}
