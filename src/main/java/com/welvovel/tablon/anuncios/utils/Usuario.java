/*
 * Carries a member's id, nick and authorization flag, all set only by the constructors.
 */
package com.welvovel.tablon.anuncios.utils;

/**
 * Group member: id, nick and whether the group has authorized it.
 */
public class Usuario {
	private int id;
	private String nombre;
	private boolean autorizado;

	/**
	 * The two-argument form marks the member as authorized, so new Usuario(4, "x").isAutorizado()
	 * is true.
	 */
	public Usuario(int id, String nombre) {
		this(id, nombre, true);
	}

	public Usuario(int id, String nombre, boolean autorizado) {
		this.id = id;
		this.nombre = nombre;
		this.autorizado = autorizado;
	}

	public int getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	public boolean isAutorizado() {
		return autorizado;
	}

	/**
	 * Returns nombre, which the spinner of AnunciosGrupo's edit dialog shows.
	 */
	@Override
	public String toString() {
		return nombre;
	}
}
