/*
 * Tests the group screens against GestorServidor. The cases cover browsing, paging and searching
 * the group list, creating groups, and joining public, private and channel groups. They also check
 * the row icons, reading ads per group or across all the user's groups, posting, editing, handing
 * over, deleting and leaving groups, entering from other apps, and managing members. Groups and
 * ads are created straight on the server. local() copies the rows the app would hold after logging
 * in, so the screens find membership and the abierto flag in the local grupos and anunciosgrupos
 * tables. Rows, buttons and dialog buttons are pressed through helpers that call esperar() after
 * each action.
 */
package com.welvovel.tablon.anuncios;

import static com.welvovel.tablon.arranque.Arranque.esperar;
import static com.welvovel.tablon.arranque.Arranque.siguiente;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Grupo;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.welvovel.tablon.anuncios.utils.Usuario;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The group screens: ListaGrupos, AnunciosGrupo and UsuariosGrupo. */
public class GruposTest extends PruebaTablon {

	/**
	 * Builds the extras that AnunciosGrupo and UsuariosGrupo read: the group id, tipo, and whether
	 * the current user created the group. Here tipo 1, 2 and 3 are public, private and channel, as
	 * the join prompts below show.
	 */
	private static Intent verGrupo(int id, int tipo, boolean creador) {
		return new Intent().putExtra("idGrupo", id).putExtra("tipo", tipo).putExtra("creador", creador);
	}

	/** The categories the app has downloaded, for the ad rows. */
	private static void categorias() {
		// Every ad in this class uses category 1 and subcategory 1, so these rows give them names.
		bd().execSQL("INSERT INTO categorias (id,nombre) VALUES (1,'Inmobiliaria')");
		bd().execSQL("INSERT INTO subcategorias (id,nombre) VALUES (1,'Venta')");
	}

	private static void anuncio(int autor, int grupo, String texto) {
		// Uses fixed category 1, subcategory 1 and price "10", with empty city fields. The
		// trailing argument is the group the ad belongs to.
		GestorServidor.enviarMensaje(autor, 1, 1, "10", texto, true, "spa", "", "", grupo);
	}

	/** The texts of the ad rows, without their "[date] " start. */
	private static List<String> anuncios(Activity pantalla) {
		List<String> textos = filas(pantalla, R.id.listaAnuncios, R.id.textMensaje);
		// The cut assumes the prefix is always exactly 13 characters; a shorter row text would
		// throw.
		textos.replaceAll(t -> t.substring(13));
		return textos;
	}

	private static int grupo(int creador, String nombre, int tipo) {
		return GestorServidor.crearGrupo(creador, nombre, "Sobre " + nombre, tipo);
	}

	/** The rows the app keeps for a group of the user's, as after logging in. */
	private static void local(int id, boolean autorizado, String nombre, int tipo) {
		// autorizado is stored as 1 or 0. Each group gets one anunciosgrupos row with
		// ultimoanuncio 0 and abierto 1; some tests lower abierto to 0 afterwards.
		bd().execSQL("INSERT INTO grupos (id,autorizado,nombre,tipo) VALUES (?,?,?,?)", new Object[] { id, autorizado ? 1 : 0, nombre, tipo });
		bd().execSQL("INSERT INTO anunciosgrupos (idgrupo,ultimoanuncio,abierto) VALUES (?,0,1)", new Object[] { id });
	}

	private static List<String> filas(Activity pantalla, int lista, int texto) {
		List<String> textos = new ArrayList<>();
		// Reads one TextView per adapter position, so the texts come back in list order.
		for (int i = 0; i < ((GridView) pantalla.findViewById(lista)).getAdapter().getCount(); i++) {
			textos.add(((TextView) fila(pantalla, lista, i).findViewById(texto)).getText().toString());
		}
		return textos;
	}

	/** Taps a row as drawn on screen. */
	private static void tocar(Activity pantalla, int lista, int pos) throws InterruptedException {
		((GridView) pantalla.findViewById(lista)).performItemClick(fila(pantalla, lista, pos), pos, pos);
		esperar();
	}

	private static void responder(AlertDialog dialogo, int boton) throws InterruptedException {
		dialogo.getButton(boton).performClick();
		esperar();
	}

	private static void pulsar(View boton) throws InterruptedException {
		boton.performClick();
		esperar();
	}

	private static int imagen(View fila, int id) {
		ImageView vista = fila.findViewById(id);
		// Returns the resource id the drawable was created from, or 0 when no image is set, so a
		// row without an icon compares equal to 0.
		return vista.getDrawable() == null ? 0 : shadowOf(vista.getDrawable()).getCreatedFromResId();
	}

	private static void buscar(ListaGrupos lista, String texto) throws InterruptedException {
		lista.findViewById(R.id.botonBuscar).performClick();
		// The accept button is looked up through the dialog window's decor view.
		AlertDialog dialogo = dialogo();
		((EditText) dialogo.findViewById(R.id.editBusqueda)).setText(texto);
		pulsar(dialogo.getWindow().getDecorView().findViewById(R.id.botonAceptar));
	}

	private static List<String> grupos(ListaGrupos lista) {
		return filas(lista, R.id.listaGrupos, R.id.txNombre);
	}

	@Test
	public void listaGruposPaginaBuscaYMuestraLosPropios() throws Exception {
		int yo = entrar(nick("lista"));
		// Two items per page with three own groups, so the full result spans two pages.
		Preferencias.setElementosPorPagina(app(), 2);
		String w = nick("Pag");
		for (int i = 0; i < 3; i++) {
			grupo(yo, w + i, 1);
		}
		List<String> mios = asList(w + 0, w + 1, w + 2);
		// The favoritos extra opens the list on the user's own groups with the grupos_favoritos
		// title.
		ListaGrupos lista = abrir(ListaGrupos.class, new Intent().putExtra("favoritos", true));
		assertEquals(lista.getString(R.string.grupos_favoritos), texto(lista, R.id.textoTitulo));
		assertEquals(mios, grupos(lista));
		pulsar(lista.findViewById(R.id.botonRestaurar));
		assertEquals(lista.getString(R.string.todos_los_grupos), texto(lista, R.id.textoTitulo));
		assertEquals(View.GONE, lista.findViewById(R.id.botonRestaurar).getVisibility());
		// The full list must match, in the same order, the server's first page of that size.
		List<String> todos = grupos(lista), servidor = new ArrayList<>();
		assertTrue(todos.size() > 2);
		for (Grupo g : GestorServidor.leerGrupos(1, todos.size())) {
			servidor.add(g.getNombre());
		}
		assertEquals(servidor, todos);
		// The query is lowercase, yet it finds the mixed-case names; the title shows the query in
		// single quotes.
		buscar(lista, w.toLowerCase());
		assertEquals("'" + w.toLowerCase() + "'", texto(lista, R.id.textoTitulo));
		assertEquals(mios, grupos(lista));
		// The own-groups button lists the same three groups.
		pulsar(lista.findViewById(R.id.botonGruposPropios));
		assertEquals(mios, grupos(lista));
	}

	@Test
	public void crearGrupoRechazaNombresCortosOUsadosYAbreElNuevo() throws Exception {
		int yo = entrar(nick("crea"));
		ListaGrupos lista = abrir(ListaGrupos.class, null);
		lista.findViewById(R.id.botonCrearGrupo).performClick();
		AlertDialog dialogo = dialogo();
		View vista = dialogo.getWindow().getDecorView();
		String nombre = nick("Nuevo");
		// Three attempts in order: a name that is too short, a name already in use, and a new one.
		// The dialog stays open after the first two and closes after the third.
		String[] nombres = { "Uno", "Lista de la Compra", nombre };
		int[] avisos = { R.string.nombre_grupo_muy_corto, R.string.grupo_ya_existe, R.string.grupo_creado };
		((EditText) vista.findViewById(R.id.editDescip)).setText("Para probar");
		((Spinner) vista.findViewById(R.id.spinnerTipo)).setSelection(1);
		for (int i = 0; i < nombres.length; i++) {
			((EditText) vista.findViewById(R.id.editNombre)).setText(nombres[i]);
			pulsar(vista.findViewById(R.id.botonAceptar));
			assertEquals(lista.getString(avisos[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(i < 2, dialogo.isShowing());
		}
		// The new group opens in AnunciosGrupo. Spinner position 1 was saved as tipo 2 and is
		// shown as grupo_privado, and the creator sees the edit button.
		Activity grupo = siguiente();
		assertTrue(grupo instanceof AnunciosGrupo);
		int id = grupo.getIntent().getIntExtra("idGrupo", 0);
		Grupo creado = GestorServidor.leerGrupo(id);
		assertEquals(asList(nombre, "Para probar", 2, yo), asList(creado.getNombre(), creado.getDescripcion(), creado.getTipo(), creado.getIdCreador()));
		assertEquals(nombre, texto(grupo, R.id.textoTitulo));
		assertEquals(lista.getString(R.string.grupo_privado), texto(grupo, R.id.textoTipo));
		assertTrue(grupo.findViewById(R.id.botonEdicion).isShown());
	}

	@Test
	public void unirseAlPublicoYAlCanalYPedirElPrivado() throws Exception {
		int creador = registrar(nick("dueno"), "secreta");
		String w = nick("Union");
		// One group of each tipo, all sharing a prefix so that a single search finds them in this
		// order.
		int[] ids = { grupo(creador, w + "a", 1), grupo(creador, w + "b", 2), grupo(creador, w + "c", 3) };
		int yo = entrar(nick("socio"));
		ListaGrupos lista = abrir(ListaGrupos.class, null);
		buscar(lista, w);
		// Joining a public group or a channel is immediate; for a private group, only a request is
		// sent.
		int[] preguntas = { R.string.unirse_grupo_publico, R.string.unirse_grupo_privado, R.string.unirse_canal };
		int[] avisos = { R.string.unido_al_grupo, R.string.solicitud_enviada, R.string.unido_al_grupo };
		for (int i = 0; i < 3; i++) {
			tocar(lista, R.id.listaGrupos, i);
			assertEquals(lista.getString(preguntas[i]), shadowOf(dialogo()).getMessage().toString());
			responder(dialogo(), DialogInterface.BUTTON_POSITIVE);
			assertEquals(lista.getString(avisos[i]), ShadowToast.getTextOfLatestToast());
		}
		// Only the private group stays unauthorized, and the server lists it as pending for the
		// user.
		assertEquals(asList(true, false, true), asList(GestorServidor.isAutorizado(ids[0], yo), GestorServidor.isAutorizado(ids[1], yo), GestorServidor.isAutorizado(ids[2], yo)));
		assertEquals(ids[1], GestorServidor.leerGruposUsuarioNoAutorizado(yo).get(0).getId());
		assertEquals(asList(w + "a", w + "b", w + "c"), grupos(lista));
		// Tapping the pending private group shows a waiting message. Tapping the joined channel
		// opens it without the add-ad button for a user who is not its creator.
		tocar(lista, R.id.listaGrupos, 1);
		assertEquals(lista.getString(R.string.mensaje_esperando_autorizacion), shadowOf(dialogo()).getMessage().toString());
		tocar(lista, R.id.listaGrupos, 2);
		Activity canal = siguiente();
		assertEquals(ids[2], canal.getIntent().getIntExtra("idGrupo", 0));
		assertEquals(w + "c", texto(canal, R.id.textoTitulo));
		assertEquals(View.GONE, canal.findViewById(R.id.botonAgregarAnuncio).getVisibility());
	}

	@Test
	public void filasDeGruposPropiosUnidosYEnEspera() throws Exception {
		int yo = entrar(nick("filas"));
		int otro = registrar(nick("otro"), "secreta");
		String w = nick("Fila");
		// Four groups: one own, one joined, one awaiting approval, and one with no local row,
		// which expects no icon.
		int propio = grupo(yo, w + "a", 2), unido = grupo(otro, w + "b", 1), espera = grupo(otro, w + "c", 2);
		grupo(otro, w + "d", 1);
		// Creates a pending request on the user's own group; only row 0 then shows imUser.
		GestorServidor.unirseaGrupo(otro, propio, false);
		local(propio, true, w + "a", 2);
		local(unido, true, w + "b", 1);
		local(espera, false, w + "c", 2);
		// With abierto set to 0, only the joined group, row 1, shows imPin.
		bd().execSQL("UPDATE anunciosgrupos SET abierto=0 WHERE idgrupo=" + unido);
		ListaGrupos lista = abrir(ListaGrupos.class, null);
		buscar(lista, w);
		int[] iconos = { R.drawable.grupopropio, R.drawable.grupounido, R.drawable.grupoesperando, 0 };
		for (int i = 0; i < 4; i++) {
			View fila = fila(lista, R.id.listaGrupos, i);
			assertEquals(iconos[i], imagen(fila, R.id.imGrupo));
			assertEquals(i == 0, fila.findViewById(R.id.imUser).getVisibility() == View.VISIBLE);
			assertEquals(i == 1, fila.findViewById(R.id.imPin).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void anunciosDeUnGrupoYDeTodosLosDelUsuarioPorPaginas() throws Exception {
		int yo = entrar(nick("lee"));
		int otro = registrar(nick("otro"), "secreta");
		categorias();
		// Page size 2 with three ads in the own group, so the list must load beyond the first
		// page.
		Preferencias.setElementosPorPagina(app(), 2);
		String nombre = nick("Propio");
		int propio = grupo(yo, nombre, 1), unido = grupo(otro, nick("Unido"), 1), ajeno = grupo(otro, nick("Ajeno"), 1);
		GestorServidor.unirseaGrupo(yo, unido, true);
		local(propio, true, nombre, 1);
		// Sets abierto to 0 for every local group, so the check after opening shows the screen
		// sets it back to 1.
		bd().execSQL("UPDATE anunciosgrupos SET abierto=0");
		// Ads go to the own group, the joined group and an unrelated group; the lists expect
		// newest first.
		anuncio(yo, propio, "uno");
		anuncio(otro, unido, "dos");
		anuncio(yo, propio, "tres");
		anuncio(otro, ajeno, "fuera");
		anuncio(otro, propio, "cuatro");
		AnunciosGrupo grupo = abrir(AnunciosGrupo.class, verGrupo(propio, 1, true));
		assertEquals(nombre, texto(grupo, R.id.textoTitulo));
		assertEquals(asList("cuatro", "tres", "uno"), anuncios(grupo));
		Cursor visto = bd().rawQuery("SELECT abierto FROM anunciosgrupos WHERE idgrupo=" + propio, null);
		assertTrue(visto.moveToFirst());
		assertEquals(1, visto.getInt(0));
		// Opened without extras, the screen lists ads from every group the user belongs to, leaves
		// out ajeno, and hides the group buttons.
		AnunciosGrupo todos = abrir(AnunciosGrupo.class, null);
		assertEquals(asList("cuatro", "tres", "dos", "uno"), anuncios(todos));
		assertEquals(View.INVISIBLE, todos.findViewById(R.id.layoutBotonesGrupo).getVisibility());
	}

	@Test
	public void unAnuncioDeGrupoSinSubcategoriaSeLista() throws Exception {
		int yo = entrar(nick("sinsub"));
		categorias();
		String nombre = nick("Sinsub");
		int propio = grupo(yo, nombre, 1);
		local(propio, true, nombre, 1);
		// Subcategory 0 has no row in subcategorias, and the ad must still be listed.
		GestorServidor.enviarMensaje(yo, 1, 0, "10", "sin subcategoria", true, "spa", "", "", propio);
		assertEquals(asList("sin subcategoria"), anuncios(abrir(AnunciosGrupo.class, verGrupo(propio, 1, true))));
	}

	@Test
	public void publicarEnElGrupoPeroNoEnUnCanalAjeno() throws Exception {
		int yo = entrar(nick("publica"));
		categorias();
		String nombre = nick("Publico");
		int id = grupo(yo, nombre, 1);
		local(id, true, nombre, 1);
		AnunciosGrupo grupo = abrir(AnunciosGrupo.class, verGrupo(id, 1, true));
		// Adding opens AltaMensaje; after sending, the activity started next lists the new ad.
		pulsar(grupo.findViewById(R.id.botonAgregarAnuncio));
		Activity alta = siguiente();
		assertTrue(alta instanceof AltaMensaje);
		escribir(alta, R.id.editMensaje, "Vendo bici");
		pulsar(alta.findViewById(R.id.botonEnviar));
		Activity vuelta = siguiente();
		esperar();
		assertEquals(asList("Vendo bici"), anuncios(vuelta));
		// For a channel created by another user there is no add button, and layoutRelleno is shown
		// instead.
		int canal = grupo(registrar(nick("locutor"), "secreta"), nick("Canal"), 3);
		grupo = abrir(AnunciosGrupo.class, verGrupo(canal, 3, false));
		assertEquals(View.GONE, grupo.findViewById(R.id.botonAgregarAnuncio).getVisibility());
		assertEquals(View.VISIBLE, grupo.findViewById(R.id.layoutRelleno).getVisibility());
	}

	@Test
	public void elCreadorEditaElGrupoYLoCede() throws Exception {
		int yo = entrar(nick("edita"));
		int socio = registrar(nick("socio"), "secreta");
		String nombre = nick("Editar"), nuevo = nick("Editado");
		int id = grupo(yo, nombre, 2);
		local(id, true, nombre, 2);
		GestorServidor.unirseaGrupo(socio, id, true);
		AnunciosGrupo grupo = abrir(AnunciosGrupo.class, verGrupo(id, 2, true));
		// The edit dialog opens with the current name, and spinner position 1 for tipo 2. Choosing
		// position 2 saves tipo 3, which is shown as canal_de_comunicacion.
		pulsar(grupo.findViewById(R.id.botonEdicion));
		View vista = dialogo().getWindow().getDecorView();
		assertEquals(nombre, ((EditText) vista.findViewById(R.id.editNombre)).getText().toString());
		assertEquals(1, ((Spinner) vista.findViewById(R.id.spinnerTipo)).getSelectedItemPosition());
		((EditText) vista.findViewById(R.id.editNombre)).setText(nuevo);
		((EditText) vista.findViewById(R.id.editDescip)).setText("Otra");
		((Spinner) vista.findViewById(R.id.spinnerTipo)).setSelection(2);
		pulsar(vista.findViewById(R.id.botonAceptar));
		assertEquals(grupo.getString(R.string.se_edito_el_grupo), ShadowToast.getTextOfLatestToast());
		assertEquals(nuevo, texto(grupo, R.id.textoTitulo));
		assertEquals(grupo.getString(R.string.canal_de_comunicacion), texto(grupo, R.id.textoTipo));
		Grupo editado = GestorServidor.leerGrupo(id);
		assertEquals(asList(nuevo, "Otra", 3, yo), asList(editado.getNombre(), editado.getDescripcion(), editado.getTipo(), editado.getIdCreador()));
		pulsar(grupo.findViewById(R.id.botonEdicion));
		vista = dialogo().getWindow().getDecorView();
		Spinner usuarios = vista.findViewById(R.id.spinnerUsuarios);
		// Ticking cbCederGrupo shows the member spinner. The position is picked by checking which
		// entry holds socio. After handing over, the screen moves to ListaGrupos.
		vista.findViewById(R.id.cbCederGrupo).performClick();
		assertEquals(View.VISIBLE, usuarios.getVisibility());
		usuarios.setSelection(((Usuario) usuarios.getItemAtPosition(0)).getId() == socio ? 0 : 1);
		pulsar(vista.findViewById(R.id.botonAceptar));
		assertEquals(socio, GestorServidor.leerGrupo(id).getIdCreador());
		assertTrue(siguiente() instanceof ListaGrupos);
	}

	@Test
	public void elCreadorBorraElGrupoYUnSocioLoDeja() throws Exception {
		int otro = registrar(nick("otro"), "secreta");
		int yo = entrar(nick("deja"));
		// The loop deletes an own group (creador true) and leaves a joined one (creador false);
		// each confirms and returns to ListaGrupos.
		int[] ids = { grupo(yo, nick("Borrar"), 1), grupo(otro, nick("Dejar"), 1) };
		GestorServidor.unirseaGrupo(yo, ids[1], true);
		int[] titulos = { R.string.titulo_eliminar_grupo, R.string.titulo_salir_grupo };
		for (int i = 0; i < 2; i++) {
			local(ids[i], true, "G" + i, 1);
			AnunciosGrupo grupo = abrir(AnunciosGrupo.class, verGrupo(ids[i], 1, i == 0));
			pulsar(grupo.findViewById(R.id.botonEliminar));
			assertEquals(grupo.getString(titulos[i]), shadowOf(dialogo()).getTitle().toString());
			responder(dialogo(), DialogInterface.BUTTON_POSITIVE);
			assertTrue(siguiente() instanceof ListaGrupos);
		}
		// The deleted group is gone from the server, the left group keeps only its creator, and no
		// local group rows remain.
		assertEquals(null, GestorServidor.leerGrupo(ids[0]));
		assertEquals(1, GestorServidor.getUsuariosGrupo(ids[1]).size());
		assertFalse(bd().rawQuery("SELECT id FROM grupos UNION ALL SELECT idgrupo FROM anunciosgrupos", null).moveToFirst());
	}

	@Test
	public void desdeOtraAppPideSesionYEntraEnSuGrupo() throws Exception {
		String nick = nick("compra");
		int yo = registrar(nick, "secreta");
		// Each extra from another app leads to a fixed group id: listaCompra to 1 and
		// ControlGastos to 10.
		String[] extras = { "listaCompra", "ControlGastos" };
		int[] grupos = { 1, 10 };
		for (int i = 0; i < 2; i++) {
			// Without a session, AnunciosGrupo shows usuario_no_logueado and starts MainActivity.
			// Logging in there opens that group, and the user ends up authorized in it.
			Preferencias.cerrarSesion(app());
			abrir(AnunciosGrupo.class, new Intent().putExtra(extras[i], true));
			assertEquals(app().getString(R.string.usuario_no_logueado), ShadowToast.getTextOfLatestToast());
			Activity main = siguiente();
			esperar();
			escribir(main, R.id.editUser, nick);
			escribir(main, R.id.editPass, "secreta");
			pulsar(main.findViewById(R.id.botonLogin));
			Activity grupo = siguiente();
			esperar();
			assertEquals(grupos[i], grupo.getIntent().getIntExtra("idGrupo", 0));
			assertTrue(GestorServidor.isAutorizado(grupos[i], yo));
		}
	}

	@Test
	public void integrantesDeUnGrupoYEscribirles() throws Exception {
		String dueno = nick("dueno");
		int creador = registrar(dueno, "secreta");
		int yo = entrar(nick("miembro"));
		int id = grupo(creador, nick("Privado"), 2);
		GestorServidor.unirseaGrupo(yo, id, true);
		GestorServidor.unirseaGrupo(registrar(nick("pendiente"), "secreta"), id, false);
		UsuariosGrupo usuarios = abrir(UsuariosGrupo.class, verGrupo(id, 2, false));
		// The creator is listed first with propietario in parentheses, then the user; the pending
		// member is not listed.
		assertEquals(asList(dueno + " (" + app().getString(R.string.propietario) + ")", Preferencias.getUser(app())), filas(usuarios, R.id.listaUsuarios, R.id.textNombre));
		View fila = fila(usuarios, R.id.listaUsuarios, 0);
		// A non-creator sees no authorize toggle and no remove button. Tapping a row opens
		// FormularioMp addressed to that member.
		assertEquals(View.GONE, fila.findViewById(R.id.togAutorizar).getVisibility());
		assertEquals(View.GONE, fila.findViewById(R.id.imEliminar).getVisibility());
		tocar(usuarios, R.id.listaUsuarios, 0);
		Intent mp = shadowOf(app()).getNextStartedActivity();
		assertEquals(FormularioMp.class.getName(), mp.getComponent().getClassName());
		assertEquals(creador, mp.getIntExtra("idDestinatario", 0));
	}

	@Test
	public void elCreadorDeUnPrivadoAutorizaRetiraYEchaIntegrantes() throws Exception {
		String ana = nick("ana"), beto = nick("beto");
		int yo = entrar(nick("jefe"));
		int[] socios = { registrar(ana, "secreta"), registrar(beto, "secreta") };
		int id = grupo(yo, nick("Privado"), 2);
		GestorServidor.unirseaGrupo(socios[0], id, false);
		GestorServidor.unirseaGrupo(socios[1], id, true);
		AnunciosGrupo grupo = abrir(AnunciosGrupo.class, verGrupo(id, 2, true));
		// A pending request makes the members button use the botonintegrantenuevo background.
		assertEquals(R.drawable.botonintegrantenuevo, shadowOf(grupo.findViewById(R.id.botonIntegrantes).getBackground()).getCreatedFromResId());
		pulsar(grupo.findViewById(R.id.botonIntegrantes));
		Activity usuarios = siguiente();
		esperar();
		List<String> nombres = filas(usuarios, R.id.listaUsuarios, R.id.textNombre);
		// The creator comes first with a suffix, then ana and beto; the creator row has no remove
		// button.
		assertEquals(asList(ana, beto), nombres.subList(1, 3));
		assertTrue(nombres.get(0).startsWith(Preferencias.getUser(app()) + " ("));
		assertEquals(View.GONE, fila(usuarios, R.id.listaUsuarios, 0).findViewById(R.id.imEliminar).getVisibility());
		ToggleButton autorizar = fila(usuarios, R.id.listaUsuarios, 1).findViewById(R.id.togAutorizar);
		assertFalse(autorizar.isChecked());
		// The toggle authorizes ana on the first press and withdraws the authorization on the
		// second.
		pulsar(autorizar);
		assertTrue(GestorServidor.isAutorizado(id, socios[0]));
		pulsar(autorizar);
		assertFalse(GestorServidor.isAutorizado(id, socios[0]));
		// Removing beto after confirmation leaves the first two rows, and the server group keeps
		// two members.
		pulsar(fila(usuarios, R.id.listaUsuarios, 2).findViewById(R.id.imEliminar));
		responder(dialogo(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(nombres.subList(0, 2), filas(usuarios, R.id.listaUsuarios, R.id.textNombre));
		assertEquals(2, GestorServidor.getUsuariosGrupo(id).size());
	}
}
