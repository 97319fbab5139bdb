package org.fenrinix.techoplus;

import java.io.File;
import java.io.FileFilter;

public class DBFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		// Accepts readable directories and readable files ending in .db in any letter case.
		// Everything else is rejected.
		if((file.isFile()==true&&((file.getName()).toLowerCase()).endsWith(".db"))
				||file.isFile()==false){
			if (file.canRead()){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			return false;
		}
	}

}
