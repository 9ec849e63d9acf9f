/*
 * Holds one row of a message list: its id, a type and a read flag as integers, the subject, the
 * sender nick and a date kept as text, all set at construction and changeable through setters.
 */
package com.welvovel.tablon.anuncios.utils;

public class ItemListaMp {
	private int idMp;
	/**
	 * These 0 initializers never survive, because the only constructor overwrites tipo and leido.
	 */
	private int tipo=0;
	private int leido=0;
	private String asunto;
	private String nickUser;
	private String fecha;
	
	public ItemListaMp(int idMp, int tipo, int leido, String asunto, String nickUser, String fecha) {		
		this.idMp = idMp;
		this.tipo = tipo;
		this.leido = leido;
		this.asunto = asunto;
		this.nickUser = nickUser;
		this.fecha = fecha;
	}
	
	public int getLeido() {
		return leido;
	}

	public void setLeido(int leido) {
		this.leido = leido;
	}



	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public int getIdMp() {
		return idMp;
	}

	public void setIdMp(int idMp) {
		this.idMp = idMp;
	}

	public String getAsunto() {
		return asunto;
	}

	public void setAsunto(String asunto) {
		this.asunto = asunto;
	}

	public String getNickUser() {
		return nickUser;
	}

	public void setNickUser(String nickUser) {
		this.nickUser = nickUser;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}
	

}
