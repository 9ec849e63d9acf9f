/*
 * Holds one saved search's text, place and category filters plus its row id, exposed only through
 * getters.
 */
package com.welvovel.tablon.anuncios.utils;

/**
 * Saved search, a row of the local busquedas table. ultimoAnuncio, the newest ad already seen,
 * is taken in the row's order but nothing reads it back from here.
 */
public class Busqueda {
	private String busqueda;
	private String ciudad;
	private String provincia;
	private int categoria;
	private int subCategoria;
	private int id;

	/**
	 * The seven arguments follow the row's columns; all but the last are kept, and with no setters
	 * a changed row needs a new Busqueda.
	 */
	public Busqueda(String busqueda, String ciudad, String provincia, int categoria, int subCategoria, int id, int ultimoAnuncio) {
		this.busqueda = busqueda;
		this.ciudad = ciudad;
		this.provincia = provincia;
		this.categoria = categoria;
		this.subCategoria = subCategoria;
		this.id = id;
	}

	public String getBusqueda() {
		return busqueda;
	}

	public String getCiudad() {
		return ciudad;
	}

	public String getProvincia() {
		return provincia;
	}

	public int getCategoria() {
		return categoria;
	}

	public int getSubCategoria() {
		return subCategoria;
	}

	public int getId() {
		return id;
	}
}
