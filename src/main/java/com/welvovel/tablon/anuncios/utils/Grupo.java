/*
 * Holds one group's data in memory: its id, display name and description, a numeric type, the
 * creator id, two flags for membership and authorisation, and the id of its latest ad. Instances
 * compare equal by id alone and print as their name.
 */
package com.welvovel.tablon.anuncios.utils;

public class Grupo {
	private int id;
	private String nombre;
	private String descripcion;
	private int tipo;
	private int idCreador;
	private boolean unido;
	private boolean autorizado;
	/**
	 * Stays 0 unless the constructor taking idUltimoAnuncio or the setter supplies a value.
	 */
	private int idUltimoAnuncio = 0;
	
	/**
	 * Id-only form: name and description stay null, type is 1 and creator is 0, so toString
	 * returns null until setNombre is called.
	 */
	public Grupo(int id) {		
		this.id = id;		
		this.unido = false;
		this.autorizado = true;
		this.nombre = null;
		this.descripcion = null;
		this.tipo = 1;
		this.idCreador = 0;		
	}
	
	/**
	 * Every constructor except the one taking autorizado starts a group as not joined and
	 * authorised.
	 */
	public Grupo(int id, String nombre, String descripcion, int tipo, int idCreador) {		
		this.id = id;
		this.nombre = nombre;
		this.descripcion = descripcion;
		this.tipo = tipo;
		this.idCreador = idCreador;
		this.unido = false;
		this.autorizado = true;
	}
	
	public Grupo(int id, String nombre, String descripcion, int tipo, int idCreador, int idUltimoAnuncio) {		
		this.id = id;
		this.nombre = nombre;
		this.descripcion = descripcion;
		this.tipo = tipo;
		this.idCreador = idCreador;
		this.unido = false;
		this.autorizado = true;
		this.idUltimoAnuncio = idUltimoAnuncio; 
	}
	
	public Grupo(int id, String nombre, String descripcion, int tipo, int idCreador, boolean autorizado) {		
		this.id = id;
		this.nombre = nombre;
		this.descripcion = descripcion;
		this.tipo = tipo;
		this.idCreador = idCreador;
		this.unido = false;
		this.autorizado = autorizado;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	public int getTipo() {
		return tipo;
	}
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	public int getIdCreador() {
		return idCreador;
	}
	public void setIdCreador(int idCreador) {
		this.idCreador = idCreador;
	}
	public boolean isUnido() {
		return unido;
	}
	public void setUnido(boolean unido) {
		this.unido = unido;
	}

	public boolean isAutorizado() {
		return autorizado;
	}

	public void setAutorizado(boolean autorizado) {
		this.autorizado = autorizado;
	}

	public int getIdUltimoAnuncio() {
		return idUltimoAnuncio;
	}

	public void setIdUltimoAnuncio(int idUltimoAnuncio) {
		this.idUltimoAnuncio = idUltimoAnuncio;
	}

	/**
	 * Returns the name alone, so any code that displays a Grupo through toString shows nombre.
	 */
	@Override
	public String toString() {
		return this.nombre; 
	}

	/**
	 * Compares ids only. A null argument or a non-Grupo makes the cast or call throw, and the
	 * exception is swallowed so the result is false. Two groups with id 7 but different names are
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean r = false;
		try{
			if(((Grupo)o).getId() == this.id){
				r = true;
			}
		}catch (Exception e) {
			
		}
		return r;
	}
	
	
}
