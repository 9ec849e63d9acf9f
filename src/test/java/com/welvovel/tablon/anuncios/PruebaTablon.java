/*
 * Base fixture for the board tests under Robolectric. The board server is started once per class,
 * every test begins with the network on, and Arranque.esperar runs after each test so the app's
 * background work has finished. Helpers register and log in users through GestorServidor and
 * Preferencias, open the local database, launch activities and read views, dialogs and list rows.
 * abrir and si wait after acting, so callers can assert straight away.
 */
package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static com.welvovel.tablon.arranque.Arranque.red;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Md5Encrip;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.welvovel.tablon.stub.ServidorTablon;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The device has Wi-Fi and the board server stand-in answers; each test leaves no app thread running. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaTablon {
	/**
	 * Added to every nick, so two nicks made in the same millisecond still differ.
	 */
	private static int usuarios = 0;

	@BeforeClass
	public static void servidor() {
		ServidorTablon.arrancar();
	}

	@Before
	public void conWifi() {
		red(true);
	}

	@After
	public void terminar() throws InterruptedException {
		esperar();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A nick no test has used in this run. */
	protected static String nick(String base) {
		// Base "mp" at a time whose millis end in 12345, with the counter reaching 3, gives
		// "mp123453".
		return base + System.currentTimeMillis() % 100000 + (++usuarios);
	}

	/** Registers a user on the board server, with the app's own client, and returns its id. */
	protected static int registrar(String nick, String pass) {
		return GestorServidor.registrarUsuario(nick, Md5Encrip.encriptaEnMD5(pass), "Nombre " + nick, "Calle Mayor 1", nick + "@correo.es", "600111222");
	}

	/** A fresh user, registered with password "secreta" and logged in as the app stores it; returns its id. */
	protected static int entrar(String nick) {
		int id = registrar(nick, "secreta");
		Preferencias.guardarDatos(app(), nick, Md5Encrip.encriptaEnMD5("secreta"), id);
		return id;
	}

	protected static SQLiteDatabase bd() {
		// Each call builds a new helper over the DBTablon database, version 1, and returns a
		// writable handle.
		return new BaseDatosLocal(app(), "DBTablon", null, 1).getWritableDatabase();
	}

	protected static void escribir(Activity pantalla, int id, String texto) {
		((EditText) pantalla.findViewById(id)).setText(texto);
	}

	/** Opens a screen as the system would, with the intent's extras, and waits for its work. */
	protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) throws InterruptedException {
		// A null intent becomes an empty one. setClass points the intent at the activity so its
		// extras reach it, and setup() runs the lifecycle up to a visible, resumed screen before
		// the wait.
		T pantalla = Robolectric.buildActivity(clase, (intent == null ? new Intent() : intent).setClass(app(), clase)).setup().get();
		esperar();
		return pantalla;
	}

	protected static <T extends Activity> T abrir(Class<T> clase) throws InterruptedException {
		return abrir(clase, null);
	}

	/** The row the list's adapter gives for position pos. */
	protected static View fila(Activity pantalla, int lista, int pos) {
		AdapterView<?> vista = pantalla.findViewById(lista);
		// A null convertView makes the adapter inflate a new row, so a row is available even if
		// the list has not laid it out.
		return vista.getAdapter().getView(pos, null, vista);
	}

	protected static String texto(View vista, int id) {
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	protected static String texto(Dialog dialogo, int id) {
		return ((TextView) dialogo.findViewById(id)).getText().toString();
	}

	protected static String texto(Activity pantalla, int id) {
		return ((TextView) pantalla.findViewById(id)).getText().toString();
	}

	protected static AlertDialog dialogo() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Answers yes to the latest dialog. */
	protected static void si() throws InterruptedException {
		dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar();
	}
}
