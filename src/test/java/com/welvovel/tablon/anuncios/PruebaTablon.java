package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static com.welvovel.tablon.arranque.Arranque.red;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Md5Encrip;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.welvovel.tablon.stub.ServidorTablon;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device has Wi-Fi and the board server stand-in answers; each test leaves no app thread running. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaTablon {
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
		return new BaseDatosLocal(app(), "DBTablon", null, 1).getWritableDatabase();
	}

	protected static void escribir(Activity pantalla, int id, String texto) {
		((EditText) pantalla.findViewById(id)).setText(texto);
	}
}
