/*
 * Plain mutable record for one notebook entry: notebook and page numbers, position and size, four
 * content strings, a type, eight attribute strings, label name and color, and creation and update
 * dates.
 */
package org.fenrinix.techoplus;

public class TechoLiteRecord {
	public int notebooknumber;
	public int pagenumber;
	public int coordinatex;
	public int coordinatey;
	public int width;
	public int height;
	public String content1 = "";
	public String content2 = "";
	public String content3 = "";
	public String content4 = ""; 
	public String type = "";
	public String attr1 = "";
	public String attr2 = "";
	public String attr3 = "";
	public String attr4 = "";
	public String attr5 = "";
	public String attr6 = "";
	public String attr7 = "";
	public String attr8 = "";
	public String labelname = "";
	public String labelcolor = "";
	public String createdate = "";
	public String updatedate = "";
	
	/**
	 * Sets every field to zero or an empty string, repeating the field initializers, so no string
	 * field starts as null.
	 */
	TechoLiteRecord(){
		notebooknumber=0;
		pagenumber=0;
		coordinatex=0;
		coordinatey=0;
		width=0;
		height=0;
		content1 = "";
		content2 = "";
		content3 = "";
		content4 = ""; 
		type = "";
		attr1 = "";
		attr2 = "";
		attr3 = "";
		attr4 = "";
		attr5 = "";
		attr6 = "";
		attr7 = "";
		attr8 = "";
		labelname = "";
		labelcolor = "";
		createdate = "";
		updatedate = "";
	}
}
