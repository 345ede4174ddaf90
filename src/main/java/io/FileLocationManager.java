package io;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class FileLocationManager {
			
	private FileLocationManager(){}
	
	/**
	 * Returns the directory holding the code or jar, or null if its location is not a valid URI.
	 */
	public static File getExecutingDirectory(){
		File dir = null;
		try {
			dir = new File(FileLocationManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if(dir.isFile())
				dir = dir.getParentFile();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return dir;
	}
	
	
	/**
	 * Gives a path relative to the program directory when the file lies inside it, otherwise an
	 * absolute path.
	 */
	public static String toProgramSubpathOrAbsolute(File file){
		if(pathContainsFile(getExecutingDirectory(), file)){
			try{
				return getRelativePath(file.getPath(), getExecutingDirectory().getPath(), File.separator);
			}catch(PathResolutionException e){
				return file.getAbsolutePath();
			}
		}else{
			return file.getAbsolutePath();
		}
	}
	
	public static File fromAbsoluteOrProgramSubpath(String path){
		if(new File(path).isAbsolute()){
			return new File(path);
		}
		return new File(getExecutingDirectory().getPath() , path);
	}
	
	/**
	 * Create a file instance based on a path string.
	 *  
	 * @param path the possible sub path to basePath (or absolute path)
	 * @param basePath the base path to be used, if path is relative but not a program subpath 
	 * @return a file instance with the desired path, based on either an absolute path, a program subpath, or a basePath
	 */
	public static File fromAbsoluteOrRelativeOrProgramSubpath(String path, String basePath){
		if(new File(path).isAbsolute()){
			return new File(path);
		}
		File relativeFile = new File(basePath, path);
		if(relativeFile.exists()){
			return relativeFile;
		}
		if(getExecutingDirectory().getName().equals("bin")){
			File binFile = new File(getExecutingDirectory().getParentFile().getPath(), path);
			if(binFile.exists()){
				return binFile;
			}
		}
		return new File(getExecutingDirectory().getPath(), path);
	}
	
	/**
	 * When the program runs from "bin" and the first attempt fails, the path is resolved against
	 * the parent directory; otherwise the exception is rethrown.
	 */
	public static String fileRelativeToAppDir(File f) {
		try{
			return getRelativePath(f.getPath(), getExecutingDirectory().getPath(), File.separator);
		}catch(PathResolutionException e){
			if(getExecutingDirectory().getName().equals("bin")){
				return getRelativePath(f.getPath(), getExecutingDirectory().getParentFile().getPath(), File.separator);
			}
			throw e;
		}
	}
	
	
	
	/**
	 * 
	 * @param file, a file, which may also be a directory
	 * @return true, if file is contained in path
	 */
	public static boolean pathContainsFile(File path, File file){
		File fileParent = file;
		try{
			if(path.getCanonicalPath().equals(fileParent.getCanonicalPath()))
				return true;
			do{
				if(fileParent.getParentFile() == null)
					return false;
				fileParent = fileParent.getParentFile();
				if(path.getCanonicalPath().equals(fileParent.getCanonicalPath())){
					return true;
				}
			}while(true);
		}catch (IOException e){
			e.printStackTrace();
		}
		return false;
	}
	
	/* 
	 * Returns the relative path based on a target and base path. This method uses
	 * the Apache Commons IO library, as well as string.split.
	 *
	 * @param targetPath Target path
	 * @param basePath Base path to compare to
	 * @param pathSeparator Path separator character
	 * @return Relative path
	 */
	public static String getRelativePath(String targetPath, String basePath, String pathSeparator){
		// Normalize the paths
		String normalizedTargetPath = FilenameUtils.normalizeNoEndSeparator(targetPath);
		String normalizedBasePath = FilenameUtils.normalizeNoEndSeparator(basePath);
		
		if(pathSeparator.equals("/")){
			normalizedTargetPath = FilenameUtils.separatorsToUnix(normalizedTargetPath);
			normalizedBasePath = FilenameUtils.separatorsToUnix(normalizedBasePath);
		}else if(pathSeparator.equals("\\")){
			normalizedTargetPath = FilenameUtils.separatorsToWindows(normalizedTargetPath);
			normalizedBasePath = FilenameUtils.separatorsToWindows(normalizedBasePath);
		}else{
			throw new IllegalArgumentException("Unrecognised dir separator '" + pathSeparator + "'");
		}

		String[] base = normalizedBasePath.split(Pattern.quote(pathSeparator));
		String[] target = normalizedTargetPath.split(Pattern.quote(pathSeparator));

		// First get all the common elements. Store them as a string,
		// and also count how many of them there are.
		StringBuffer common = new StringBuffer();

		int commonIndex = 0;
		// Only a leading run of equal elements counts as common.
		for (int i = 0; i < target.length && i < base.length; i++) {
			if (target[i].equals(base[i])) {
				commonIndex++;
				common.append(target[i] + pathSeparator);
			} else break;
		}
		
		if (commonIndex == 0) {
			throw new PathResolutionException("No common path element found for '" + normalizedTargetPath + "' and '" + normalizedBasePath + "'");
		}

		// A base that does not exist is taken for a file unless basePath ends with the separator,
		// and a file base needs one fewer "..".
		boolean baseIsFile = true;
		File baseResource = new File(normalizedBasePath);

		if (baseResource.exists()) {
			baseIsFile = baseResource.isFile();
		} else if (basePath.endsWith(pathSeparator)) {
			baseIsFile = false;
		}

		StringBuffer relative = new StringBuffer();

		if (base.length != commonIndex) {
			int numDirsUp = baseIsFile ? base.length - commonIndex - 1 : base.length
					- commonIndex;

			for (int i = 0; i < numDirsUp; i++) {
				relative.append(".." + pathSeparator);
			}
		}
		// Strips the common prefix, which includes one separator for each common element.
		relative.append(normalizedTargetPath.substring(Math.min(common.length(), normalizedTargetPath.length())));
		return relative.toString();
	}
	
	static class PathResolutionException extends RuntimeException {
		
		private static final long serialVersionUID = 1L;

		PathResolutionException(String msg){
			super(msg);
		}
		
	}
		
}
