/*
 * Exercises the account flows of MainActivity and Registro under Robolectric: showing the login
 * form, registering, logging in with good and bad credentials, resuming a stored session at
 * start-up, working offline and refreshing categories. Each test prepares users on the server side
 * through GestorServidor and the inherited helpers. It then drives the screen by filling fields
 * and clicking buttons, and calls esperar() before checking. The checks cover the next started
 * activity, the values kept in Preferencias, the local database rows and the recorded broadcasts
 * and services. comprobarDescargas gathers the checks that every successful login path must pass.
 */
package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static com.welvovel.tablon.arranque.Arranque.red;
import static com.welvovel.tablon.arranque.Arranque.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.welvovel.tablon.anuncios.servidor.BootListener;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.servidor.Servicio;
import com.welvovel.tablon.anuncios.utils.Md5Encrip;
import com.welvovel.tablon.anuncios.utils.Preferencias;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CuentaTest extends PruebaTablon {

	/**
	 * Runs MainActivity through its full setup lifecycle. The boolean extra "login" is added only
	 * when asked for; without it the activity decides from the stored session, which the start-up
	 * tests rely on. esperar() is called before returning, so every caller asserts after it.
	 */
	private MainActivity abrirMain(boolean login) throws InterruptedException {
		Intent intent = new Intent(app(), MainActivity.class);
		if (login) {
			intent.putExtra("login", true);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		esperar();
		return main;
	}

	/**
	 * Registers the nick with the same password "secreta" that the login tests type, then joins it
	 * to group 1 with the flag true. comprobarDescargas later expects group 1 stored locally with
	 * autorizado 1.
	 */
	private int usuarioEnGrupo(String nick) {
		int id = registrar(nick, "secreta");
		GestorServidor.unirseaGrupo(id, 1, true);
		return id;
	}

	/** Contact data and groups downloaded, and the broadcast that starts Servicio through BootListener. */
	private void comprobarDescargas(int id) {
		// Only the email domain is checked, so the exact address given at registration does not
		// matter here.
		Cursor contacto = bd().rawQuery("SELECT email FROM datoscontacto WHERE idusuario=" + id, null);
		assertTrue(contacto.moveToFirst());
		assertTrue(contacto.getString(0).endsWith("@correo.es"));
		// The join needs both the Grupos row and its anunciosgrupos row; if either is missing,
		// moveToFirst fails.
		Cursor grupo = bd().rawQuery("SELECT g.autorizado FROM Grupos g JOIN anunciosgrupos a ON a.idgrupo=g.id WHERE g.id=1", null);
		assertTrue(grupo.moveToFirst());
		assertEquals(1, grupo.getInt(0));
		// Index 0 expects the BootListener broadcast to be the first one recorded in the test.
		// getNextStartedService returns the first service started.
		assertEquals(BootListener.class.getName(), shadowOf(app()).getBroadcastIntents().get(0).getComponent().getClassName());
		assertEquals(Servicio.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void conElExtraLoginMuestraElFormulario() throws Exception {
		MainActivity main = abrirMain(true);
		// The start section must be hidden while the user, password, login and register controls
		// are all shown.
		assertEquals(View.GONE, main.findViewById(R.id.layoutInicio).getVisibility());
		for (int id : new int[] { R.id.editUser, R.id.editPass, R.id.botonLogin, R.id.botonRegistrarse }) {
			assertTrue(main.findViewById(id).isShown());
		}
	}

	@Test
	public void registrarGuardaElUsuarioYDaLaBienvenida() throws Exception {
		Registro registro = Robolectric.buildActivity(Registro.class).setup().get();
		String nick = nick("ana");
		escribir(registro, R.id.editUser, nick);
		escribir(registro, R.id.editPass1, "secreta");
		escribir(registro, R.id.editPass2, "secreta");
		escribir(registro, R.id.editEmail, "ana@correo.es");
		registro.findViewById(R.id.botonRegistrarse).performClick();
		esperar();
		// The activity started after registering must be Bienvenida; its continue button then
		// leads to MenuPrincipal.
		Activity bienvenida = siguiente();
		assertTrue(bienvenida instanceof Bienvenida);
		int id = Preferencias.getId(app());
		// The server must accept the nick with the MD5 of the password and return the id kept in
		// Preferencias. The stored password is the hash, not the plain text.
		assertEquals(id, GestorServidor.loginUsuario(nick, Md5Encrip.encriptaEnMD5("secreta")));
		assertEquals(nick, Preferencias.getUser(app()));
		assertEquals(Md5Encrip.encriptaEnMD5("secreta"), Preferencias.getPass(app()));
		Cursor contacto = bd().rawQuery("SELECT nick, email FROM datoscontacto WHERE idusuario=" + id, null);
		assertTrue(contacto.moveToFirst());
		assertEquals(nick, contacto.getString(0));
		assertEquals("ana@correo.es", contacto.getString(1));
		bienvenida.findViewById(R.id.botonContinuar).performClick();
		assertTrue(siguiente() instanceof MenuPrincipal);
	}

	@Test
	public void registrarRechazaNickOcupadoYContrasenasMalas() throws Exception {
		String ocupado = nick("ocupado");
		registrar(ocupado, "secreta");
		Registro registro = Robolectric.buildActivity(Registro.class).setup().get();
		// Three failing cases in order: a taken nick, a confirmation that differs, and a short
		// password "abc". errores holds the message expected at the same index.
		String[][] casos = { { ocupado, "secreta", "secreta" }, { nick("b"), "secreta", "secreto" }, { nick("c"), "abc", "abc" } };
		int[] errores = { R.string.error_user, R.string.error_pass, R.string.error_pass_corto };
		for (int i = 0; i < casos.length; i++) {
			escribir(registro, R.id.editUser, casos[i][0]);
			escribir(registro, R.id.editPass1, casos[i][1]);
			escribir(registro, R.id.editPass2, casos[i][2]);
			registro.findViewById(R.id.botonRegistrarse).performClick();
			esperar();
			// Each attempt replaces textErrores with exactly one message and a newline, so a
			// message left over from the previous case fails the equality.
			assertEquals(registro.getString(errores[i]) + "\n", ((TextView) registro.findViewById(R.id.textErrores)).getText().toString());
		}
		// No case may move to another screen or save a session; an id of 0 means none is stored.
		assertNull(siguiente());
		assertEquals(0, Preferencias.getId(app()));
	}

	@Test
	public void iniciarSesionGuardaLaSesionYDescargaLosDatos() throws Exception {
		String nick = nick("luis");
		int id = usuarioEnGrupo(nick);
		MainActivity main = abrirMain(true);
		escribir(main, R.id.editUser, nick);
		escribir(main, R.id.editPass, "secreta");
		main.findViewById(R.id.botonLogin).performClick();
		esperar();
		assertTrue(siguiente() instanceof MenuPrincipal);
		assertEquals(id, Preferencias.getId(app()));
		assertEquals(nick, Preferencias.getUser(app()));
		assertEquals(Md5Encrip.encriptaEnMD5("secreta"), Preferencias.getPass(app()));
		comprobarDescargas(id);
	}

	@Test
	public void credencialesMalasAvisanYDejanElFormulario() throws Exception {
		String nick = nick("eva");
		registrar(nick, "secreta");
		MainActivity main = abrirMain(true);
		escribir(main, R.id.editUser, nick);
		escribir(main, R.id.editPass, "otra");
		main.findViewById(R.id.botonLogin).performClick();
		esperar();
		// A wrong password only shows a toast. The form stays on screen and no id is saved.
		assertEquals(main.getString(R.string.usuario_y_o_contras_incorr), ShadowToast.getTextOfLatestToast());
		assertNull(siguiente());
		assertTrue(main.findViewById(R.id.botonLogin).isShown());
		assertEquals(0, Preferencias.getId(app()));
	}

	@Test
	public void alArrancarEntraElUsuarioGuardado() throws Exception {
		String nick = nick("rosa");
		int id = usuarioEnGrupo(nick);
		// Saving the nick, hash and id beforehand stands for an earlier login. Opening without the
		// login extra then goes straight to the menu and repeats the downloads.
		Preferencias.guardarDatos(app(), nick, Md5Encrip.encriptaEnMD5("secreta"), id);
		abrirMain(false);
		assertTrue(siguiente() instanceof MenuPrincipal);
		comprobarDescargas(id);
	}

	@Test
	public void sinUsuarioValidoSeNavegaSinSesion() throws Exception {
		// Even with stored credentials the server does not accept, the menu opens. No broadcast is
		// sent, so Servicio is never started.
		Preferencias.guardarDatos(app(), nick("nadie"), Md5Encrip.encriptaEnMD5("secreta"), 99999);
		abrirMain(false);
		assertTrue(siguiente() instanceof MenuPrincipal);
		assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void sinConexionVaAFavoritosOOfreceReintentar() throws Exception {
		// red(false) turns the network off for this test; with a stored session, start-up opens
		// Favoritos.
		red(false);
		Preferencias.guardarDatos(app(), "pepe", "x", 7);
		abrirMain(false);
		assertTrue(siguiente() instanceof Favoritos);
		// After logging out, an offline start-up shows a dialog whose message begins with
		// mensaje_sin_conexion.
		Preferencias.cerrarSesion(app());
		MainActivity main = abrirMain(false);
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialogo.isShowing());
		assertTrue(shadowOf(dialogo).getMessage().toString().startsWith(main.getString(R.string.mensaje_sin_conexion)));
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar();
		// The positive button retries while still offline, so a second, different dialog must be
		// showing. Its negative button then finishes MainActivity.
		assertTrue(ShadowDialog.getLatestDialog() != dialogo && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		esperar();
		assertTrue(main.isFinishing());
	}

	@Test
	public void cadaArranqueDescargaLasCategoriasNuevas() throws Exception {
		// Rows 1 to 3 are stored locally before start-up, each named local plus its id.
		for (int i = 1; i <= 3; i++) {
			bd().execSQL("INSERT INTO categorias (id,nombre) VALUES (?,?)", new Object[] { i, "local" + i });
			bd().execSQL("INSERT INTO subcategorias (id,nombre) VALUES (?,?)", new Object[] { i, "local" + i });
		}
		abrirMain(false);
		for (String tabla : new String[] { "categorias", "subcategorias" }) {
			Cursor cur = bd().rawQuery("SELECT id, nombre FROM " + tabla + " ORDER BY id", null);
			// Start-up keeps the three existing rows and adds only new ids, for 5 rows in all.
			// Position 2 still holds local3, and position 3 holds id 4 with a downloaded name.
			assertEquals(5, cur.getCount());
			cur.moveToPosition(2);
			assertEquals("local3", cur.getString(1));
			cur.moveToNext();
			assertEquals(4, cur.getInt(0));
			assertTrue(!cur.getString(1).startsWith("local"));
		}
	}

	@Test
	public void entrarMientrasArrancaGuardaLasCategoriasYLosDatos() throws Exception {
		String nick = nick("prisa");
		int id = usuarioEnGrupo(nick);
		// Only create() runs, not the full setup, so the login click happens while start-up is
		// still in progress. The test then checks the login downloads and that the five categories
		// were stored anyway.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("login", true)).create().get();
		escribir(main, R.id.editUser, nick);
		escribir(main, R.id.editPass, "secreta");
		main.findViewById(R.id.botonLogin).performClick();
		esperar();
		assertTrue(siguiente() instanceof MenuPrincipal);
		comprobarDescargas(id);
		assertEquals(5, bd().rawQuery("SELECT id FROM categorias", null).getCount());
	}
}
