/*
 * Carries one ad for display: ids of the ad and its author, a display flag, price, text, date,
 * category and subcategory, language, author name and location, plus an optional group id and
 * group type. Prices and dates stay as strings, so no parsing or validation happens here. Both
 * constructors fill every field; the shorter one fixes the group fields at 0.
 */
package com.welvovel.tablon.anuncios.utils;

public class Mensaje {
	
	private int id;
	private int idGrupo;
	private int tipoGrupo;
	private String nombUsuario;
	private int mostrarDatos;
	private int idUsuario;
	private String precio;
	private String texto;
	private String fecha;
	private String categoria;
	private String subCategoria;
	private String idioma;
	private String ciudad;
	private String provincia;
	
	/**
	 * Parameter order does not follow field order, and nine arguments are Strings. Swapping two of
	 * them, such as ciudad and provincia, compiles and silently stores them in the wrong fields.
	 */
	public Mensaje(int id, int idUsuario, int mostrarDatos, String precio, String texto, String fecha, String categoria, String subCategoria,String idioma,String nombUsuario,String ciudad,String provincia ){
		this.nombUsuario = nombUsuario;
		this.id = id;
		this.mostrarDatos = mostrarDatos;
		this.idUsuario = idUsuario;
		this.precio = precio;
		this.texto = texto;
		this.fecha = fecha;
		this.categoria = categoria;
		this.subCategoria = subCategoria;
		this.idioma = idioma;
		this.ciudad = ciudad;
		this.provincia = provincia;
		// Zero for both group fields is what an ad built without group data reports; setIdGrupo
		// and setTipoGrupo can change it later.
		idGrupo = 0;
		tipoGrupo = 0;
	}
	/**
	 * Takes the same positional order as the constructor above, with idGrupo and tipoGrupo
	 * appended at the end.
	 */
	public Mensaje(int id, int idUsuario, int mostrarDatos, String precio, String texto, String fecha, String categoria, String subCategoria,String idioma,String nombUsuario,String ciudad,String provincia,int idGrupo,int tipoGrupo ){
		this.nombUsuario = nombUsuario;
		this.id = id;
		this.mostrarDatos = mostrarDatos;
		this.idUsuario = idUsuario;
		this.precio = precio;
		this.texto = texto;
		this.fecha = fecha;
		this.categoria = categoria;
		this.subCategoria = subCategoria;
		this.idioma = idioma;
		this.ciudad = ciudad;
		this.provincia = provincia;
		this.idGrupo = idGrupo;
		this.tipoGrupo = tipoGrupo;
	}
	
	public String getCiudad() {
		return ciudad;
	}
	
	public int getIdGrupo() {
		return idGrupo;
	}

	public void setIdGrupo(int idGrupo) {
		this.idGrupo = idGrupo;
	}

	public int getTipoGrupo() {
		return tipoGrupo;
	}

	public void setTipoGrupo(int tipoGrupo) {
		this.tipoGrupo = tipoGrupo;
	}

	public void setCiudad(String ciudad) {
		this.ciudad = ciudad;
	}
	public String getProvincia() {
		return provincia;
	}
	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}
	public String getNombUsuario() {
		return nombUsuario;
	}
	public void setNombUsuario(String nombUsuario) {
		this.nombUsuario = nombUsuario;
	}
	/**
	 * mostrarDatos is an int flag passed through unchanged; this class gives its values no
	 * meaning.
	 */
	public int getMostrarDatos() {
		return mostrarDatos;
	}
	public void setMostrarDatos(int mostrarDatos) {
		this.mostrarDatos = mostrarDatos;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getIdUsuario() {
		return idUsuario;
	}
	public void setIdUsuario(int idUsuario) {
		this.idUsuario = idUsuario;
	}
	public String getPrecio() {
		return precio;
	}
	public void setPrecio(String precio) {
		this.precio = precio;
	}
	public String getTexto() {
		return texto;
	}
	public void setTexto(String texto) {
		this.texto = texto;
	}
	public String getFecha() {
		return fecha;
	}
	public void setFecha(String fecha) {
		this.fecha = fecha;
	}
	public String getCategoria() {
		return categoria;
	}
	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}
	public String getSubCategoria() {
		return subCategoria;
	}
	public void setSubCategoria(String subCategoria) {
		this.subCategoria = subCategoria;
	}
	public String getIdioma() {
		return idioma;
	}
	public void setIdioma(String idioma) {
		this.idioma = idioma;
	}
	
	

}
