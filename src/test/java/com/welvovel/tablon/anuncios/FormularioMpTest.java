/*
 * Tests FormularioMp, the private-message form, in each of its entry modes: a new message to a
 * typed nick, a reply to an ad or to an earlier message, a message to a group member, rejected
 * recipients, and the options menu. Each test logs in with entrar and creates recipients on the
 * server with GestorServidor. It opens the form with chosen extras through abrir and sends with
 * enviar. It then checks the toast, the next activity, the newest message on the server from
 * ultimo, and the copy in the local mensajes table.
 */
package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static com.welvovel.tablon.arranque.Arranque.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Preferencias;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FormularioMpTest extends PruebaTablon {

	/**
	 * Extras come as alternating key and value arguments, and each value is put with the overload
	 * for its runtime type: Integer, Boolean, or else String. For example, abrir("tipo", "nuevo")
	 * puts one String extra. An odd number of arguments throws an ArrayIndexOutOfBoundsException,
	 * and a value of any other type fails the String cast.
	 */
	private static FormularioMp abrir(Object... extras) throws Exception {
		Intent intent = new Intent(app(), FormularioMp.class);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer) {
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			} else if (extras[i + 1] instanceof Boolean) {
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			} else {
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
			}
		}
		FormularioMp form = Robolectric.buildActivity(FormularioMp.class, intent).setup().get();
		esperar();
		return form;
	}

	private static void enviar(FormularioMp form, String asunto, String mensaje) throws InterruptedException {
		escribir(form, R.id.editAsunto, asunto);
		escribir(form, R.id.editMensaje, mensaje);
		form.findViewById(R.id.botonEnviar).performClick();
		esperar();
	}

	/** The last message the user received on the server. */
	private static JSONObject ultimo(int usuario) throws Exception {
		// Takes the last element as the newest message. On an empty list the index is -1 and
		// getJSONObject throws.
		JSONArray lista = GestorServidor.getListaMp(0, usuario);
		return lista.getJSONObject(lista.length() - 1);
	}

	@Test
	public void nuevoMensajeConNickDeLosContactos() throws Exception {
		int yo = entrar(nick("yo"));
		String destino = nick("dest");
		int id = registrar(destino, "secreta");
		// A local contact row with that nick is what supplies the destination field's suggestions.
		bd().execSQL("INSERT INTO datoscontacto (idusuario,nombre,direccion,email,telefono,nick) VALUES (?,'n','d','e','t',?)", new Object[] { id, destino });
		FormularioMp form = abrir("tipo", "nuevo");
		AutoCompleteTextView campo = form.findViewById(R.id.autoCompleteDestino);
		assertTrue(campo.isEnabled());
		// The first suggestion must be that contact's nick.
		assertEquals(destino, campo.getAdapter().getItem(0));
		campo.setText(destino);
		enviar(form, "Hola", "Qué tal");
		assertEquals(form.getString(R.string.mp_enviado), ShadowToast.getTextOfLatestToast());
		assertTrue(siguiente() instanceof BuzonMensPriv);
		JSONObject mp = ultimo(id);
		assertEquals(yo, mp.getInt("idemisor"));
		assertEquals("Qué tal", mp.getString("texto"));
		// The sent message is also stored locally under the id the server gave it, with leido set
		// to 10.
		Cursor local = bd().rawQuery("SELECT idreceptor, asunto, leido FROM mensajes WHERE id=" + mp.getInt("id"), null);
		assertTrue(local.moveToFirst());
		assertEquals(id, local.getInt(0));
		assertEquals("Hola", local.getString(1));
		assertEquals(10, local.getInt(2));
	}

	@Test
	public void respondeAUnAnuncioYAUnMensajeMostrandoElOriginal() throws Exception {
		entrar(nick("yo"));
		String autor = nick("autor");
		int idAutor = registrar(autor, "secreta");
		// Creates the ad on the server and reads its id from the first object in the returned
		// array.
		int anuncio = GestorServidor.enviarMensaje(idAutor, 1, 1, "25", "Bicicleta roja", true, "spa", "Madrid", "Madrid", 0).getJSONObject(0).getInt("id");
		// Replying to an ad fixes the recipient and disables the field. textMensOrig shows the ad
		// text, then the price after a $ sign.
		FormularioMp form = abrir("idOrigen", anuncio, "tipo", "anuncio", "idDestinatario", idAutor);
		assertEquals(autor, texto(form, R.id.autoCompleteDestino));
		assertFalse(form.findViewById(R.id.autoCompleteDestino).isEnabled());
		assertTrue(texto(form, R.id.textMensOrig).startsWith("Bicicleta roja - $25 - "));
		assertEquals(View.VISIBLE, form.findViewById(R.id.tituloEnRespuesta).getVisibility());
		enviar(form, "Bici", "¿Sigue a la venta?");
		JSONObject mp = ultimo(idAutor);
		// A reply to an ad is stored with estado 1 and the ad id in idanuncio. A reply to a
		// message gets estado 2 and the original message id in the same field.
		assertEquals(1, mp.getInt("estado"));
		assertEquals(anuncio, mp.getInt("idanuncio"));
		int original = mp.getInt("id");
		form = abrir("idOrigen", original, "tipo", "mp", "idDestinatario", idAutor);
		// The original message is shown as its subject, a period, two spaces, and then its body.
		assertEquals("Bici.  ¿Sigue a la venta?", texto(form, R.id.textMensOrig));
		enviar(form, "Re: Bici", "Sí");
		mp = ultimo(idAutor);
		assertEquals(2, mp.getInt("estado"));
		assertEquals(original, mp.getInt("idanuncio"));
	}

	@Test
	public void respondeAUnMensajeYaBorrado() throws Exception {
		String yo = nick("yo");
		entrar(yo);
		String autor = nick("autor");
		int idAutor = registrar(autor, "secreta");
		int original = GestorServidor.enviarMensajePrivado(idAutor, yo, "Hola", "Saludo", 0, 0, "10:30", "2024-05-03");
		// The original is deleted before the form opens. The form still fills in the recipient,
		// keeps sending enabled and hides the original text.
		GestorServidor.eliminarMp(original, idAutor);
		FormularioMp form = abrir("idOrigen", original, "tipo", "mp", "idDestinatario", idAutor);
		assertEquals(autor, texto(form, R.id.autoCompleteDestino));
		assertTrue(form.findViewById(R.id.botonEnviar).isEnabled());
		assertEquals(View.GONE, form.findViewById(R.id.textMensOrig).getVisibility());
	}

	@Test
	public void escribeAUnMiembroDelGrupo() throws Exception {
		int yo = entrar(nick("yo"));
		String miembro = nick("miembro");
		int id = registrar(miembro, "secreta");
		// In group mode tipo is passed as an Integer, while the other modes pass a String.
		FormularioMp form = abrir("idDestinatario", id, "usuariosGrupo", true, "idGrupo", 1, "creador", false, "tipo", 1);
		assertEquals(miembro, texto(form, R.id.autoCompleteDestino));
		enviar(form, "Grupo", "Hola, miembro");
		assertEquals(yo, ultimo(id).getInt("idemisor"));
		assertEquals(form.getString(R.string.mp_enviado), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rechazaNickDesconocidoOPropioYAvisaDelBloqueo() throws Exception {
		String yo = nick("yo");
		int idYo = entrar(yo);
		String bloqueador = nick("bloq");
		int id = registrar(bloqueador, "secreta");
		GestorServidor.bloquearUsuario(idYo, id);
		FormularioMp form = abrir("tipo", "nuevo");
		// Unknown and own nicks both give usuario_no_existe. The third recipient, the one set up
		// with bloquearUsuario, gives mp_bloqueado.
		String[] destinos = { nick("nadie"), yo, bloqueador };
		int[] avisos = { R.string.usuario_no_existe, R.string.usuario_no_existe, R.string.mp_bloqueado };
		for (int i = 0; i < destinos.length; i++) {
			escribir(form, R.id.autoCompleteDestino, destinos[i]);
			enviar(form, "Hola", "Hola");
			assertEquals(form.getString(avisos[i]), ShadowToast.getTextOfLatestToast());
		}
		// No attempt may leave the form or store a message on the server or locally.
		assertNull(siguiente());
		assertEquals(0, GestorServidor.getListaMp(0, idYo).length());
		assertEquals(0, bd().rawQuery("SELECT id FROM mensajes", null).getCount());
	}

	@Test
	public void menuCierraSesionYSale() throws Exception {
		int yo = entrar(nick("yo"));
		FormularioMp form = abrir("tipo", "nuevo");
		// Menu item 3, once confirmed, finishes the form but keeps the session.
		form.onOptionsItemSelected(new RoboMenuItem(3));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar();
		assertTrue(form.isFinishing());
		assertEquals(yo, Preferencias.getId(app()));
		bd().execSQL("INSERT INTO mensajes (id, asunto) VALUES (1, 'x')");
		form = abrir("tipo", "nuevo");
		// Menu item 2, once confirmed, logs out: the stored id returns to 0 and the local messages
		// seeded just before are deleted.
		form.onOptionsItemSelected(new RoboMenuItem(2));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar();
		assertTrue(form.isFinishing());
		assertEquals(0, Preferencias.getId(app()));
		assertEquals(0, bd().rawQuery("SELECT id FROM mensajes", null).getCount());
	}
}
