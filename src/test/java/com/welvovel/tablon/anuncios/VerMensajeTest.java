/*
 * Robolectric tests of the private-message screen VerMensajePrivado. Each test first sets up
 * users, messages or reported ads on the board server through GestorServidor. abrirUltimo then
 * opens the box activity, syncs it, waits with Arranque.esperar, taps row 0 and builds the started
 * viewer with siguiente. The assertions check the viewer's views, the local mensajes table, the
 * server's state and the extras of the next started activity. Every click that starts background
 * work is followed by esperar or by the next siguiente, so the checks see finished work.
 */
package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static com.welvovel.tablon.arranque.Arranque.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.DialogoCopiarTexto;
import com.welvovel.tablon.anuncios.utils.Md5Encrip;
import com.welvovel.tablon.anuncios.utils.Preferencias;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class VerMensajeTest extends PruebaTablon {
	/**
	 * Ids from entrar and registrar. mp addresses the receiver by nick but the sender by id, so
	 * the other user's nick is kept as well.
	 */
	private int yo, otro;
	private String nickOtro;

	/** A logged-in user and another one (not 25, whom the app never blocks). */
	private void usuarios() {
		yo = entrar(nick("yo"));
		// A fresh nick is registered on each pass. If the first registration returns 25, a second
		// user is made and its id is used instead.
		do {
			nickOtro = nick("otro");
			otro = registrar(nickOtro, "secreta");
		} while (otro == 25);
	}

	private static int mp(int de, String a, String asunto, String texto, int origen, int estado) {
		// texto goes to enviarMensajePrivado ahead of asunto, and time and date are fixed. The
		// result is the message id that the tests later compare with the idOrigen extra.
		return GestorServidor.enviarMensajePrivado(de, a, texto, asunto, origen, estado, "10:30", "2024-05-03");
	}

	/** Syncs the box and taps its newest message. */
	private static VerMensajePrivado abrirUltimo() throws Exception {
		BuzonMensPriv buzon = Robolectric.buildActivity(BuzonMensPriv.class).setup().get();
		buzon.findViewById(R.id.botonSincronizar).performClick();
		// Waiting lets the sync finish before the list is read. Otherwise row 0 could be missing,
		// siguiente would return null and the caller would get null.
		esperar();
		ListView lista = buzon.findViewById(R.id.listaMp);
		// No view is passed and the id is 0, so only the position picks the row.
		lista.performItemClick(null, 0, 0);
		Activity ver = siguiente();
		// The second wait lets the viewer's own loading finish before its views are checked.
		esperar();
		return (VerMensajePrivado) ver;
	}

	private static int imagen(Activity a, int id) {
		// The test compares the resource id the background was inflated from, which tells
		// btbloqueado apart from btbloquear.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static int anuncio(int autor) throws Exception {
		// The ad id is the "id" of the first object in the returned array. The title "Bicicleta
		// roja" is the text the admin test looks for.
		return GestorServidor.enviarMensaje(autor, 1, 1, "25", "Bicicleta roja", true, "spa", "", "", 0).getJSONObject(0).getInt("id");
	}

	@Test
	public void muestraMarcaLeidoEnsenaElOriginalYResponde() throws Exception {
		usuarios();
		int pregunta = mp(yo, nickOtro, "Precio", "¿Cuánto cuesta?", 0, 0);
		// The reply names pregunta as its origin and is the newest message, so it is the one
		// abrirUltimo opens.
		int respuesta = mp(otro, Preferencias.getUser(app()), "Re: Precio", "Diez euros", pregunta, 2);
		VerMensajePrivado ver = abrirUltimo();
		assertEquals(ver.getString(R.string.recibido_de), texto(ver, R.id.textTituloNick));
		assertEquals(nickOtro, texto(ver, R.id.textNick));
		assertEquals("Re: Precio", texto(ver, R.id.textAsunto));
		assertEquals("Diez euros", texto(ver, R.id.textMensaje));
		Cursor c = bd().rawQuery("SELECT leido FROM mensajes WHERE id=" + respuesta, null);
		assertTrue(c.moveToFirst());
		assertEquals(12, c.getInt(0));
		assertEquals(View.VISIBLE, ver.findViewById(R.id.layEnRespuesta).getVisibility());
		// The origin text is the question's asunto, then ".  ", then its text: "Precio" + ".  " +
		// "¿Cuánto cuesta?".
		assertEquals("Precio.  ¿Cuánto cuesta?", texto(ver, R.id.txEnRespuesta));
		ver.findViewById(R.id.botonResponder).performClick();
		Activity form = siguiente();
		// Replying passes the reply's own id, type "mp" and the sender's id to the form.
		assertEquals(respuesta, form.getIntent().getIntExtra("idOrigen", 0));
		assertEquals("mp", form.getIntent().getStringExtra("tipo"));
		assertEquals(otro, form.getIntent().getIntExtra("idDestinatario", 0));
	}

	@Test
	public void bloqueaAlEmisorBorraSusMensajesYDesbloquea() throws Exception {
		usuarios();
		mp(yo, nickOtro, "Mio", "Hola", 0, 0);
		mp(otro, Preferencias.getUser(app()), "Uno", "a", 0, 0);
		mp(otro, Preferencias.getUser(app()), "Dos", "b", 0, 0);
		VerMensajePrivado ver = abrirUltimo();
		ver.findViewById(R.id.botonBloquear).performClick();
		// Confirms the block. The button then shows the blocked image, and the server holds the
		// block with otro first.
		si();
		assertEquals(R.drawable.btbloqueado, imagen(ver, R.id.botonBloquear));
		assertTrue(GestorServidor.isBloqueado(otro, yo));
		// Confirms deleting the blocked user's messages. Only "Mio" is then left on the server and
		// in the local table.
		si();
		JSONArray servidor = GestorServidor.getListaMp(0, yo);
		assertEquals(1, servidor.length());
		assertEquals("Mio", servidor.getJSONObject(0).getString("asunto"));
		assertEquals(1, bd().rawQuery("SELECT id FROM mensajes", null).getCount());
		// The box is started again. Its row 0 is now yo's own message, so the viewer shows
		// enviado_a, yet the button stays blocked.
		BuzonMensPriv buzon = (BuzonMensPriv) siguiente();
		((ListView) buzon.findViewById(R.id.listaMp)).performItemClick(null, 0, 0);
		ver = (VerMensajePrivado) siguiente();
		esperar();
		assertEquals(ver.getString(R.string.enviado_a), texto(ver, R.id.textTituloNick));
		assertEquals(R.drawable.btbloqueado, imagen(ver, R.id.botonBloquear));
		ver.findViewById(R.id.botonBloquear).performClick();
		// Unblocking takes one confirmation and asks nothing about messages.
		si();
		assertFalse(GestorServidor.isBloqueado(otro, yo));
		assertEquals(ver.getString(R.string.usuario_desbloqueado), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btbloquear, imagen(ver, R.id.botonBloquear));
	}

	/** The admin account: registered once for the whole run, with password "secreta". */
	private static int admin() {
		if (!GestorServidor.existeUsuario("admin")) {
			registrar("admin", "secreta");
		}
		// Login with the MD5 of the password returns the admin id, even when registration was
		// skipped.
		return GestorServidor.loginUsuario("admin", Md5Encrip.encriptaEnMD5("secreta"));
	}

	@Test
	public void elAdminRecuperaUnAnuncioDenunciado() throws Exception {
		int admin = admin();
		int anuncio = anuncio(registrar(nick("autor"), "secreta"));
		GestorServidor.denunciarAnuncio(anuncio, admin);
		// The stored login switches to admin after the author was registered, so the sync fetches
		// the admin's messages.
		Preferencias.guardarDatos(app(), "admin", Md5Encrip.encriptaEnMD5("secreta"), admin);
		VerMensajePrivado ver = abrirUltimo();
		assertEquals(ver.getString(R.string.enviado_a), texto(ver, R.id.textTituloNick));
		assertTrue(texto(ver, R.id.txEnRespuesta).startsWith("Bicicleta roja ("));
		View desbloquear = ver.findViewById(R.id.botonAdminDesbloquear);
		assertEquals(View.VISIBLE, desbloquear.getVisibility());
		desbloquear.performClick();
		si();
		assertEquals(0, GestorServidor.getAnuncio(anuncio).getInt("oculto"));
		assertEquals(View.GONE, desbloquear.getVisibility());
	}

	@Test
	public void responderAlAvisoDelAdminEsSobreElAnuncio() throws Exception {
		int admin = admin();
		// The author is logged in here, so the admin's notice is received and the unhide button
		// stays hidden.
		int anuncio = anuncio(entrar(nick("autor")));
		GestorServidor.denunciarAnuncio(anuncio, admin);
		VerMensajePrivado ver = abrirUltimo();
		assertEquals("admin", texto(ver, R.id.textNick));
		assertEquals(View.GONE, ver.findViewById(R.id.botonAdminDesbloquear).getVisibility());
		ver.findViewById(R.id.botonResponder).performClick();
		Activity form = siguiente();
		// Replying to the notice refers to the ad, not to the message.
		assertEquals(anuncio, form.getIntent().getIntExtra("idOrigen", 0));
		assertEquals("anuncio", form.getIntent().getStringExtra("tipo"));
		assertEquals(admin, form.getIntent().getIntExtra("idDestinatario", 0));
	}

	@Test
	public void pulsacionLargaCopiaElTexto() throws Exception {
		usuarios();
		mp(otro, Preferencias.getUser(app()), "Direccion", "Calle Mayor 1", 0, 0);
		VerMensajePrivado ver = abrirUltimo();
		ver.findViewById(R.id.textMensaje).performLongClick();
		assertTrue(DialogoCopiarTexto.dialogo.isShowing());
		assertEquals("Calle Mayor 1", ((TextView) DialogoCopiarTexto.dialogo.findViewById(R.id.editText)).getText().toString());
		// Select all goes before copy, and the copy puts the text on the clipboard, shows a toast
		// and closes the static dialog.
		DialogoCopiarTexto.dialogo.findViewById(R.id.botonTodos).performClick();
		DialogoCopiarTexto.dialogo.findViewById(R.id.botonCopiar).performClick();
		ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Calle Mayor 1", clip.getText().toString());
		assertEquals(ver.getString(R.string.texto_copiado), ShadowToast.getTextOfLatestToast());
		assertFalse(DialogoCopiarTexto.dialogo.isShowing());
	}
}
