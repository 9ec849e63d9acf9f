/*
 * Pairs a numeric id with a display name; the name plays no part in equality or hashing.
 */
package com.welvovel.tablon.anuncios.utils;

/**
 * Category or subcategory. Equality depends only on id, so ArrayAdapter.getPosition finds an
 * entry from a Categoria built with its id alone.
 */
public class Categoria {
	private int id;
	private String nombre;

	public Categoria(int id, String nombre) {
		this.id = id;
		this.nombre = nombre;
	}

	public int getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	/**
	 * Returns nombre, which spinners and titles show.
	 */
	@Override
	public String toString() {
		return nombre;
	}

	@Override
	public boolean equals(Object o) {
		// Two Categoria objects with id 3 and different names are equal; null or any other type
		// gives false.
		return (o instanceof Categoria) && ((Categoria) o).getId() == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
