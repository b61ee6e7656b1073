/*
 * Gives file operations one entry point for two kinds of location. A directory string recognised
 * as a content path goes to DocumentTreeHelper, and any other string is treated as a file system
 * path through java.io.File. Name lookups return only a free child name, which callers pair with
 * the same directory, for example through GetChildPath or CreateFolder.
 */
package com.fendefen.unzip.helpers;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import fileutils.FileExtensions;

public class ContentHelper {
	public static boolean FileExists(Context context, String directory, String fileName){
		if (DocumentTreeHelper.IsContentPath(directory))
			return DocumentTreeHelper.ChildExists(context, directory, fileName);
		else
			return new File(directory, fileName).exists();

	}
	public static String CreateFolder(Context context, String directory, String folderName){
		if (DocumentTreeHelper.IsContentPath(directory))
			return DocumentTreeHelper.CreateFolder(context, Uri.parse(directory), folderName).toString();
		else{
			// mkdirs also creates missing parents, and the path is returned whether or not
			// creation succeeded.
			File newFile = new File(directory, folderName);
			newFile.mkdirs();
			return newFile.getAbsolutePath();
		}
	}
	public static String GetFileName(Context context, String directory, String fileName){
		// Counting starts at 0, so the unchanged name is checked first and the first suffix tried
		// is " (1)".
		int counter = 0;
		if (DocumentTreeHelper.IsContentPath(directory))
		{
			String originalBase = FileExtensions.getFileNameWithoutExtension(fileName);
			String extension = FileExtensions.getExtension(fileName);
			String newName = fileName;
			// Tries " (1)", " (2)" and so on until a name is free. The suffix goes between the
			// base and extension parts, with a dot only when the extension is non-empty. The
			// loop has no upper bound.
			while(DocumentTreeHelper.ChildExists(context, directory, newName)){
				counter++;
				newName = originalBase+" ("+counter+")"+(extension.isEmpty() ? "" : ".")+extension;
			}
			return newName;
		}
		else
		{
			String originalBase = FileExtensions.getFileNameWithoutExtension(fileName);
			String extension = FileExtensions.getExtension(fileName);
			File buildFile = new File(directory, fileName);
			// Same numbering as the content branch, but existence is checked on the real file
			// system.
			while(buildFile.exists()){
				counter++;
				buildFile = new File(directory, originalBase+" ("+counter+")" +(extension.isEmpty() ? "" : ".") + extension);
			}
			// Only the final name is returned, not the full path.
			return buildFile.getName();
		}
	}
	/**
	 * Folder names are not split into base and extension, so the suffix always goes at the end: if
	 * "Data" and "Data (1)" exist, the result is "Data (2)", and "v1.2" becomes "v1.2 (1)".
	 */
	public static String GetFolderName(Context context, String directory, String folderName){
		int counter = 0;
		if (DocumentTreeHelper.IsContentPath(directory))
		{
			String originalName = folderName;
			String newName = folderName;
			while(DocumentTreeHelper.ChildExists(context, directory, newName)){
				counter++;
				newName = originalName+" ("+counter+")"+"";
			}
			return newName;
		}
		else
		{
			File newFile = new File(directory, folderName);
			// Each loop step rebuilds from the original folderName, so suffixes never stack into
			// "Data (1) (2)".
			while (newFile.exists()){
				counter++;
				newFile = new File(directory, folderName+" ("+counter+")");
			}
			return newFile.getName();
		}
	}
	public static String GetChildPath(Context context, String directory, String childName){
		if (DocumentTreeHelper.IsContentPath(directory))
			return DocumentTreeHelper.GetChildUri(context, directory, childName).toString();
		else
			return new File(directory, childName).getAbsolutePath();
	}

}
