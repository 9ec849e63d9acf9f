/*
 * Robolectric tests that drive the ad screens end to end: publishing and editing in AltaMensaje,
 * and the MenuPrincipal and Favoritos rows for favourites, reports, deletion, contact and copying.
 * Each result is checked against both GestorServidor and the local SQLite tables. Each test logs
 * in or registers a fresh nick, creates ads on the server, opens an activity and clicks its views,
 * flushing background work with esperar before asserting. Activities started by a click are read
 * from the shadow application's started-intent queue.
 */
package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.DialogoCopiarTexto;
import com.welvovel.tablon.anuncios.utils.Preferencias;

import org.junit.Test;

public class AnuncioTest extends PruebaAnuncios {

	/**
	 * Types the text, presses send and waits, because the upload runs in the background and
	 * toasts, new activities and server rows appear only afterwards.
	 */
	private static void enviar(AltaMensaje alta, String texto) throws Exception {
		escribir(alta, R.id.editMensaje, texto);
		alta.findViewById(R.id.botonEnviar).performClick();
		esperar();
	}

	/**
	 * Tells the star icons apart by the drawable resource they were created from (favblanco,
	 * favamarillo or favverde).
	 */
	private static int imagen(View fila) {
		return shadowOf(((ImageView) fila.findViewById(R.id.botonFavorito)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void publicaUnAnuncioYLoGuardaEnFavoritos() throws Exception {
		int id = entrarConCategorias("autor");
		AltaMensaje alta = abrir(AltaMensaje.class);
		((Spinner) alta.findViewById(R.id.spinnerCateg)).setSelection(1);
		((Spinner) alta.findViewById(R.id.spinnerSubCateg)).setSelection(2);
		escribir(alta, R.id.editPrecio, "25");
		escribir(alta, R.id.editCiudad, "Vigo");
		((CheckBox) alta.findViewById(R.id.checkBoxMostrarDatos)).setChecked(false);
		// The newline in the text is expected back as a space, both on the server and in
		// favoritos.
		enviar(alta, "bici de\npaseo");
		avisa(R.string.mensaje_enviado);
		assertEquals(MenuPrincipal.class.getName(), lanzada());
		assertEquals(1, GestorServidor.getAnunciosUsuario(id).length());
		// Spinner positions 1 and 2 are expected to store category 2 and subcategory 3; the
		// unchecked box gives mostrardatos 0 and posting outside a group gives idgrupo 0.
		assertEquals("bici de paseo 25 Vigo 2 3 0 0", suyo(id, "texto", "precio", "ciudad", "categoria", "subcategoria", "mostrardatos", "idgrupo"));
		// Publishing also copies the ad into the local favoritos table, under the server's ad id
		// and the author's own user id.
		assertEquals("bici de paseo 2 3 0 " + id, registro("SELECT texto, idcategoria, idsubcategoria, mostrardatos, idusuario FROM favoritos WHERE id=" + suyo(id, "id")));
	}

	@Test
	public void editaDesdeFavoritosUnAnuncioPropio() throws Exception {
		int id = entrarConCategorias("editor");
		int anuncio = anuncio(id, 1, "piso antiguo", true, "Vigo");
		Favoritos favoritos = abrir(Favoritos.class);
		// imEdit opens an options dialog in which item 0 edits and item 1 deletes; the edit intent
		// carries the ad id as idAnuncio.
		fila(favoritos, R.id.listaFavoritos, 0).findViewById(R.id.imEdit).performClick();
		shadowOf(dialogo()).clickOnItem(0);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(anuncio, intent.getIntExtra("idAnuncio", 0));
		AltaMensaje alta = abrir(AltaMensaje.class, intent);
		assertEquals("piso antiguo Vigo", texto(alta, R.id.editMensaje) + " " + texto(alta, R.id.editCiudad));
		((Spinner) alta.findViewById(R.id.spinnerCateg)).setSelection(2);
		// Spinner position 2 is expected to change the category to 3, both on the server and in
		// the local favourite; the ad count stays at 1, so editing updates the ad rather than
		// adding one.
		enviar(alta, "piso reformado");
		// An edit started from Favoritos returns there rather than to MenuPrincipal.
		assertEquals(Favoritos.class.getName(), lanzada());
		assertEquals(1, GestorServidor.getAnunciosUsuario(id).length());
		assertEquals("piso reformado 3", suyo(id, "texto", "categoria"));
		assertEquals("piso reformado 3", registro("SELECT texto, idcategoria FROM favoritos WHERE id=" + anuncio));
	}

	@Test
	public void publicaEnUnGrupoAlQueSeUnio() throws Exception {
		int id = entrarConCategorias("socio");
		// Both the server membership and a local Grupos row with tipo 1 are set up before opening
		// AltaMensaje; the favourite is expected to copy that tipo as tipogrupo.
		GestorServidor.unirseaGrupo(id, 1, true);
		bd().execSQL("INSERT INTO Grupos (id, autorizado, nombre, tipo) VALUES (1, 1, 'Lista de la Compra', 1)");
		AltaMensaje alta = abrir(AltaMensaje.class);
		((CheckBox) alta.findViewById(R.id.cbPublicarEnGrupo)).setChecked(true);
		assertTrue(alta.findViewById(R.id.spinnerGrupos).isShown());
		enviar(alta, "leche y pan");
		// A post to a group lands in AnunciosGrupo instead of MenuPrincipal.
		assertEquals(AnunciosGrupo.class.getName(), lanzada());
		assertEquals("1", suyo(id, "idgrupo"));
		assertEquals("1 1", registro("SELECT idgrupo, tipogrupo FROM favoritos"));
	}

	@Test
	public void rechazaPalabrasOfensivasYUnTercerAnuncioYPideSesion() throws Exception {
		int id = entrarConCategorias("grosero");
		AltaMensaje alta = abrir(AltaMensaje.class);
		((CheckBox) alta.findViewById(R.id.cbPublicarEnGrupo)).setChecked(true);
		// With no groups, ticking the box is undone and a toast explains why.
		assertFalse(((CheckBox) alta.findViewById(R.id.cbPublicarEnGrupo)).isChecked());
		avisa(R.string.no_hay_grupos);
		enviar(alta, "eres idiota");
		// The offensive word blocks the send with a dialog, which is closed through its neutral
		// button while the screen stays open.
		assertEquals(alta.getString(R.string.mensaje_bloqueado), mensaje());
		dialogo().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Two existing ads reach the per-user limit, so the third is refused: the server still
		// holds two and no activity starts.
		anuncio(id, 1, "uno", true, "");
		anuncio(id, 1, "dos", true, "");
		enviar(alta, "el tercero");
		assertEquals(alta.getString(R.string.mensaje_limite_alcanzado), mensaje());
		assertEquals(2, GestorServidor.getAnunciosUsuario(id).length());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// After logout, opening AltaMensaje shows a toast, finishes the screen and starts
		// MainActivity with the login extra set.
		Preferencias.cerrarSesion(app());
		alta = abrir(AltaMensaje.class);
		avisa(R.string.necesita_loguearse);
		Intent login = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("login", false) && alta.isFinishing());
	}

	@Test
	public void lasFilasGuardanYQuitanFavoritosConLosDatosDeContacto() throws Exception {
		// Another user owns two ads, one of which hides contact data; row 0 of the reader's list
		// is the one created later.
		String otro = nick("vecino");
		int idOtro = registrar(otro, "secreta");
		int oculto = anuncio(idOtro, 1, "sin datos", false, "");
		int visible = anuncio(idOtro, 2, "con datos", true, "");
		entrarConCategorias("lector");
		MenuPrincipal menu = abrir(MenuPrincipal.class);
		View fila = fila(menu, R.id.listaMensajes, 0);
		assertEquals(R.drawable.favblanco, imagen(fila));
		// Saving the favourite of an ad that shows contact data also stores the author's email and
		// nick in datoscontacto.
		fila.findViewById(R.id.botonFavorito).performClick();
		esperar();
		avisa(R.string.favorito_guardado);
		assertEquals(R.drawable.favamarillo, imagen(fila));
		assertEquals(visible + " 2 1 con datos", registro("SELECT id, idcategoria, idsubcategoria, texto FROM favoritos"));
		assertEquals(otro + "@correo.es " + otro, registro("SELECT email, nick FROM datoscontacto WHERE idusuario=" + idOtro));
		// A second click removes the favourite at once, with no wait, and the star turns white
		// again.
		fila.findViewById(R.id.botonFavorito).performClick();
		assertEquals(R.drawable.favblanco, imagen(fila));
		assertEquals(0, bd().rawQuery("SELECT id FROM favoritos", null).getCount());
		// datoscontacto is emptied first, so the checks below show that the hidden-contact ad adds
		// no contact row.
		bd().execSQL("DELETE FROM datoscontacto");
		fila(menu, R.id.listaMensajes, 1).findViewById(R.id.botonFavorito).performClick();
		esperar();
		assertEquals("" + oculto, registro("SELECT id FROM favoritos"));
		assertEquals(0, bd().rawQuery("SELECT idusuario FROM datoscontacto", null).getCount());
	}

	@Test
	public void lasFilasDenuncianUnAnuncioAjeno() throws Exception {
		int ajeno = anuncio(registrar(nick("denunciado"), "secreta"), 1, "timo", true, "");
		anuncio(entrarConCategorias("denunciante"), 1, "mio", true, "");
		MenuPrincipal menu = abrir(MenuPrincipal.class);
		// The user's own ad hides the report icon; reporting the other ad needs confirmation,
		// after which the server marks it oculto=1.
		assertEquals(View.GONE, fila(menu, R.id.listaMensajes, 0).findViewById(R.id.imInadecuado).getVisibility());
		fila(menu, R.id.listaMensajes, 1).findViewById(R.id.imInadecuado).performClick();
		si();
		assertEquals(1, GestorServidor.getAnuncio(ajeno).getInt("oculto"));
		Preferencias.cerrarSesion(app());
		// Without a session the report icon is hidden even on another user's ad.
		assertEquals(View.GONE, fila(menu, R.id.listaMensajes, 1).findViewById(R.id.imInadecuado).getVisibility());
	}

	@Test
	public void lasFilasEliminanUnAnuncioPropio() throws Exception {
		int id = entrarConCategorias("borrador");
		int otro = anuncio(id, 1, "en favoritos", true, "");
		int propio = anuncio(id, 1, "ya vendido", true, "");
		// With Favoritos opened before MenuPrincipal, the user's own newest ad is expected to show
		// the green star.
		abrir(Favoritos.class);
		MenuPrincipal menu = abrir(MenuPrincipal.class);
		View fila = fila(menu, R.id.listaMensajes, 0);
		assertEquals(R.drawable.favverde, imagen(fila));
		fila.findViewById(R.id.imEdit).performClick();
		// Item 1 deletes after confirmation; one ad is left on the server and it heads the list.
		shadowOf(dialogo()).clickOnItem(1);
		si();
		assertEquals(1, GestorServidor.getAnunciosUsuario(id).length());
		assertTrue((ids(menu, R.id.listaMensajes) + " ").startsWith(otro + " "));
		Favoritos favoritos = abrir(Favoritos.class);
		assertEquals("" + otro, ids(favoritos, R.id.listaFavoritos));
		// Deleting from Favoritos removes the ad from the server and the local table, then
		// relaunches Favoritos.
		fila(favoritos, R.id.listaFavoritos, 0).findViewById(R.id.imEdit).performClick();
		shadowOf(dialogo()).clickOnItem(1);
		si();
		assertEquals(0, GestorServidor.getAnunciosUsuario(id).length());
		assertEquals(0, bd().rawQuery("SELECT id FROM favoritos", null).getCount());
		assertEquals(Favoritos.class.getName(), lanzada());
	}

	@Test
	public void lasFilasMuestranLosDatosDelAutorUOfrecenPreguntarle() throws Exception {
		String otro = nick("vendedor");
		int idOtro = registrar(otro, "secreta");
		int oculto = anuncio(idOtro, 1, "sin datos", false, "");
		anuncio(idOtro, 2, "con datos", true, "");
		entrarConCategorias("comprador");
		MenuPrincipal menu = abrir(MenuPrincipal.class);
		// The contact link of the visible ad loads the author's email and phone into a dialog,
		// whose send button opens FormularioMp addressed to the author.
		fila(menu, R.id.listaMensajes, 0).findViewById(R.id.textContacto).performClick();
		esperar();
		assertEquals(otro + "@correo.es 600111222", texto(dialogo(), R.id.textEmail) + " " + texto(dialogo(), R.id.textTelef));
		dialogo().findViewById(R.id.enviarMensaje).performClick();
		Intent mp = shadowOf(app()).getNextStartedActivity();
		assertEquals(FormularioMp.class.getName(), mp.getComponent().getClassName());
		assertEquals(idOtro, mp.getIntExtra("idDestinatario", 0));
		// For the ad that hides contact data, a confirmation is offered instead, and FormularioMp
		// also receives the ad id as idOrigen.
		fila(menu, R.id.listaMensajes, 1).findViewById(R.id.imagenContactar).performClick();
		assertEquals(menu.getString(R.string.mensaje_sin_datos_contacto), mensaje());
		si();
		mp = shadowOf(app()).getNextStartedActivity();
		assertEquals(idOtro + " " + oculto, mp.getIntExtra("idDestinatario", 0) + " " + mp.getIntExtra("idOrigen", 0));
	}

	@Test
	public void unaPulsacionLargaCopiaElTexto() throws Exception {
		anuncio(entrarConCategorias("copion"), 1, "texto para copiar", true, "Vigo");
		MenuPrincipal menu = abrir(MenuPrincipal.class);
		fila(menu, R.id.listaMensajes, 0).findViewById(R.id.textMensaje).performLongClick();
		// The copy dialog shows the text followed by city and province in brackets; botonTodos
		// selects it all and botonCopiar puts it on the clipboard.
		assertEquals("texto para copiar (Vigo - Lugo)", texto(DialogoCopiarTexto.dialogo, R.id.editText));
		DialogoCopiarTexto.dialogo.findViewById(R.id.botonTodos).performClick();
		DialogoCopiarTexto.dialogo.findViewById(R.id.botonCopiar).performClick();
		ClipboardManager portapapeles = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("texto para copiar (Vigo - Lugo)", portapapeles.getText().toString());
		avisa(R.string.texto_copiado);
	}

	@Test
	public void unEnvioQueElServidorNoGuardaAvisaYSigueEnLaPantalla() throws Exception {
		int anuncio = anuncio(entrarConCategorias("fallido"), 1, "piso antiguo", true, "Vigo");
		// The ad is deleted on the server before its edit is sent, so the send fails: an error
		// toast, no new activity, and AltaMensaje stays open.
		GestorServidor.eliminarAnuncioPropio(anuncio);
		AltaMensaje alta = abrir(AltaMensaje.class, new Intent().putExtra("idAnuncio", anuncio));
		enviar(alta, "piso reformado");
		avisa(R.string.error_servidor);
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(alta.isFinishing());
	}
}
