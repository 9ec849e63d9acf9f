/*
 * Robolectric tests of the private-message box BuzonMensPriv: syncing from GestorServidor into the
 * local mensajes and datoscontacto tables, filtering by inbox and outbox, deletion, blocking, the
 * options menu and back navigation. Each test logs in a fresh user with one message in each
 * direction and drives the activity by clicks. esperar flushes background work, and siguiente
 * returns the activity that a click started.
 */
package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static com.welvovel.tablon.arranque.Arranque.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.welvovel.tablon.anuncios.servidor.BootListener;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Preferencias;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class BuzonTest extends PruebaTablon {
	/**
	 * The user ids and the other user's nick, set by abrir and used by the assertions.
	 */
	private int yo, otro;
	private String nickOtro;

	/** Logs a user in, with one message received from another user and one sent to them on the server, and opens the box. */
	private BuzonMensPriv abrir() throws Exception {
		String nick = nick("yo");
		yo = entrar(nick);
		nickOtro = nick("otro");
		otro = registrar(nickOtro, "secreta");
		GestorServidor.enviarMensajePrivado(otro, nick, "Hola", "recibido", 0, 0, "10:30", "2024-05-03");
		GestorServidor.enviarMensajePrivado(yo, nickOtro, "Adios", "enviado", 0, 0, "11:05", "2024-05-04");
		// The box is built after both messages exist on the server, but its list has no adapter
		// until a sync.
		BuzonMensPriv buzon = Robolectric.buildActivity(BuzonMensPriv.class).setup().get();
		esperar();
		return buzon;
	}

	private BuzonMensPriv sincronizado() throws Exception {
		BuzonMensPriv buzon = abrir();
		buzon.findViewById(R.id.botonSincronizar).performClick();
		esperar();
		return buzon;
	}

	@Test
	public void sincronizarGuardaYListaPorBandejas() throws Exception {
		BuzonMensPriv buzon = abrir();
		ListView lista = buzon.findViewById(R.id.listaMp);
		assertNull(lista.getAdapter());
		buzon.findViewById(R.id.botonSincronizar).performClick();
		esperar();
		assertEquals(2, bd().rawQuery("SELECT id FROM mensajes", null).getCount());
		Cursor contacto = bd().rawQuery("SELECT nick, email FROM datoscontacto WHERE idusuario=" + otro, null);
		assertTrue(contacto.moveToFirst());
		assertEquals(nickOtro + "@correo.es", contacto.getString(1));
		assertEquals(2, lista.getAdapter().getCount());
		// With all messages shown, the sent one is row 0; only the received one has the fondomp2
		// background.
		View enviado = fila(buzon, R.id.listaMp, 0), recibido = fila(buzon, R.id.listaMp, 1);
		assertEquals("enviado", texto(enviado, R.id.textAsunto));
		assertEquals(nickOtro, texto(recibido, R.id.textUser));
		assertNull(enviado.findViewById(R.id.layoutMp).getBackground());
		assertEquals(R.drawable.fondomp2, shadowOf(recibido.findViewById(R.id.layoutMp).getBackground()).getCreatedFromResId());
		buzon.findViewById(R.id.botonInbox).performClick();
		assertEquals(1, lista.getAdapter().getCount());
		assertEquals("recibido", texto(fila(buzon, R.id.listaMp, 0), R.id.textAsunto));
		buzon.findViewById(R.id.botonOutbox).performClick();
		assertEquals(1, lista.getAdapter().getCount());
		assertEquals("enviado", texto(fila(buzon, R.id.listaMp, 0), R.id.textAsunto));
		buzon.findViewById(R.id.botonAll).performClick();
		// Clicking the received row opens VerMensajePrivado with the message body.
		lista.performItemClick(fila(buzon, R.id.listaMp, 1), 1, 0);
		Activity ver = siguiente();
		assertTrue(ver instanceof VerMensajePrivado);
		assertEquals("Hola", texto(ver.getWindow().getDecorView(), R.id.textMensaje));
	}

	@Test
	public void unaBandejaPulsadaDuranteLaSincronizacionNoLaCorta() throws Exception {
		BuzonMensPriv buzon = abrir();
		buzon.findViewById(R.id.botonSincronizar).performClick();
		// Busy-waits up to ten seconds until some thread is inside GestorServidor, so the inbox
		// click lands while the sync is still running.
		long limite = System.currentTimeMillis() + 10000;
		while (!enElServidor()) {
			assertTrue("the sync never reached the server", System.currentTimeMillis() < limite);
		}
		// Despite the mid-sync inbox click, both messages must be stored, and the list must be
		// visible with both rows once the sync ends.
		buzon.findViewById(R.id.botonInbox).performClick();
		esperar();
		assertEquals(2, bd().rawQuery("SELECT id FROM mensajes", null).getCount());
		assertEquals(View.VISIBLE, buzon.findViewById(R.id.listaMp).getVisibility());
		assertEquals(2, ((ListView) buzon.findViewById(R.id.listaMp)).getAdapter().getCount());
	}

	/** True while some thread waits on the board server. */
	private static boolean enElServidor() {
		// Any frame in a class whose name ends with .GestorServidor counts, whichever thread it is
		// on.
		for (StackTraceElement[] pila : Thread.getAllStackTraces().values()) {
			for (StackTraceElement paso : pila) {
				if (paso.getClassName().endsWith(".GestorServidor")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void pulsacionLargaBorraTrasConfirmar() throws Exception {
		BuzonMensPriv buzon = sincronizado();
		ListView lista = buzon.findViewById(R.id.listaMp);
		// The listener is called directly with row 1, the received message; confirming deletes it
		// both locally and on the server, leaving only the sent one.
		lista.getOnItemLongClickListener().onItemLongClick(lista, fila(buzon, R.id.listaMp, 1), 1, 0);
		si();
		assertEquals(1, lista.getAdapter().getCount());
		assertEquals("enviado", texto(fila(buzon, R.id.listaMp, 0), R.id.textAsunto));
		assertEquals(1, bd().rawQuery("SELECT id FROM mensajes", null).getCount());
		JSONArray servidor = GestorServidor.getListaMp(0, yo);
		assertEquals(1, servidor.length());
		assertEquals("enviado", servidor.getJSONObject(0).getString("asunto"));
	}

	@Test
	public void bloquearYDesbloquearLaRecepcion() throws Exception {
		// Reception starts disabled, so the button shows btbloqueado; a server block is set first
		// so the first press has one to lift.
		Preferencias.setRecibirMp(app(), false);
		BuzonMensPriv buzon = abrir();
		View boton = buzon.findViewById(R.id.botonBloquear);
		assertEquals(R.drawable.btbloqueado, shadowOf(boton.getBackground()).getCreatedFromResId());
		GestorServidor.bloquearUsuario(0, yo);
		// Each press asks for confirmation, then flips Preferencias, the server block and the icon
		// together.
		boton.performClick();
		si();
		assertTrue(Preferencias.recibirMP(app()));
		assertFalse(GestorServidor.isBloqueado(otro, yo));
		assertEquals(R.drawable.btbloquear, shadowOf(boton.getBackground()).getCreatedFromResId());
		boton.performClick();
		si();
		assertFalse(Preferencias.recibirMP(app()));
		assertTrue(GestorServidor.isBloqueado(otro, yo));
		// Once reception is blocked, the server answers -1 to a new message from the other user.
		assertEquals(-1, GestorServidor.enviarMensajePrivado(otro, Preferencias.getUser(app()), "x", "x", 0, 0, "10:30", "2024-05-03"));
		assertEquals(R.drawable.btbloqueado, shadowOf(boton.getBackground()).getCreatedFromResId());
	}

	@Test
	public void menuMarcaLeidosFrecuenciaSesionYSalida() throws Exception {
		BuzonMensPriv buzon = sincronizado();
		// Menu item 4 marks all as read, which clears the received row's background.
		buzon.onOptionsItemSelected(new RoboMenuItem(4));
		assertNull(fila(buzon, R.id.listaMp, 1).findViewById(R.id.layoutMp).getBackground());
		// Item 1 opens the frequency dialog; position 1 is expected to store 30 minutes (1,800,000
		// ms), and saving closes the dialog and broadcasts to BootListener.
		buzon.onOptionsItemSelected(new RoboMenuItem(1));
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner frecuencia = dialogo.findViewById(R.id.spinnerFrecuencia);
		assertEquals("6 horas", frecuencia.getSelectedItem());
		frecuencia.setSelection(1);
		dialogo.findViewById(R.id.botonGuardar).performClick();
		assertEquals(30 * 60 * 1000, Preferencias.getFrecuencia(app()));
		assertFalse(dialogo.isShowing());
		Intent aviso = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
		assertEquals(BootListener.class.getName(), aviso.getComponent().getClassName());
		// Item 3 asks before leaving: the negative button leaves the box open, and only the
		// confirmation that follows finishes it.
		buzon.onOptionsItemSelected(new RoboMenuItem(3));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(buzon.isFinishing());
		si();
		assertTrue(buzon.isFinishing());
		buzon = Robolectric.buildActivity(BuzonMensPriv.class).setup().get();
		// Item 2 logs out after confirmation: the stored id becomes 0 and mensajes, datoscontacto
		// and favoritos are emptied.
		buzon.onOptionsItemSelected(new RoboMenuItem(2));
		si();
		assertTrue(buzon.isFinishing());
		assertEquals(0, Preferencias.getId(app()));
		for (String tabla : new String[] { "mensajes", "datoscontacto", "favoritos" }) {
			assertEquals(0, bd().rawQuery("SELECT * FROM " + tabla, null).getCount());
		}
	}

	@Test
	public void abiertoDesdeFavoritosVuelveAllí() throws Exception {
		entrar(nick("fav"));
		// With the session online, the box opened from the message button in Favoritos returns to
		// Favoritos on back.
		Preferencias.setOnline(app(), true);
		Favoritos favoritos = Robolectric.buildActivity(Favoritos.class).setup().get();
		esperar();
		favoritos.findViewById(R.id.botonMp).performClick();
		Activity buzon = siguiente();
		assertTrue(buzon instanceof BuzonMensPriv);
		buzon.onBackPressed();
		assertTrue(siguiente() instanceof Favoritos);
	}
}
