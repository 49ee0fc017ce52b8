package com.cylario.util;

/**
Clase Log. Muestra o no, por la salida de error,
los mensajes que se estimen oportunos para depurar códigos.
*/
public class PClog {
	//Una variable boleana que guardará si se muestran los Logs o no.
	public static boolean SHOW_LOGS=false; //Cambiar a true o false para mostrar o no logs.
	
	//Cadena que aparecerá antes de cada mensaje. Útil para distinguir logs propios
	//fácilmente.
	public static String pre_log="AAAAAAAAAAAAAA => ";
	
	
	//Método Log que imprimirá cadenas recibidas por parámetros.
	public static void o (String tag, String msg){
		// Nothing prints unless SHOW_LOGS is true. The tag itself is never printed; a non-empty
		// tag only adds an arrow.
		if (SHOW_LOGS)
			if (tag.equals(""))
				System.err.println(pre_log+msg);
			else System.err.println(pre_log+"   -->   "+msg);
	}
	public static void o (String msg){o("",msg);}
	/**
	 * This behaves exactly like o(tag, msg).
	 */
	public static void e (String tag, String msg){o(tag,msg);}
}
