package com.welvovel.tablon.anuncios.utils;

/**
 * Shared keys. LOGED marks a saved user who has not logged out.
 */
public class Constantes 
{
	//user
		public static final String LOGED = "loged";//si existe usuario guardado del cual no se ha deslogeado
	
}
