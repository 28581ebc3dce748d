package net.m98;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Распаковка архива zip
 * Подгрузка данных из файла config.cfg
 */
public class Installer {

	/**
	 * Set by Main.main before anything reads config.cfg; readConfigLine, loadConfig and callers
	 * that build paths from it all depend on it being non-null.
	 */
	static File appDir;
	
	// высвобождение строки из файла config.cfg
	private static String readConfigLine() {
		
		FileInputStream stream = null;
		String line=null;
		try {
			// берем файл по заданному пути
			File fConfig = new File(Installer.appDir.getAbsolutePath()+ File.separator + "config.cfg");
			// создаем поток чтения файла
			stream = new FileInputStream(fConfig);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream));
			// Only the first line of config.cfg is used. The result is null if the file cannot be
			// opened or is empty.
			line=reader.readLine();
			} catch (IOException ex) {
			System.out.println("Ошибка");
		}
		return line;
		
	}

	// метод заполнения параметров обновлений
	public static void loadConfig(){
		// открываем файл по заданному пути
		File fConfig = new File(Installer.appDir.getAbsolutePath()+ File.separator + "config.cfg");
		// The config line is split on the apostrophe character and must yield at least eight
		// fields, otherwise a params[...] access throws ArrayIndexOutOfBoundsException.
		// String.split drops trailing empty fields, so an empty last field also counts as missing.
		// For example, "-x'base/'app'a.zip'true'false'run'out" gives eight fields. The flags
		// become true only for the exact lowercase text "true".
		if(fConfig.exists())
		{// если файл существует
			String configData= readConfigLine();
			String[] params = configData.split("\\'");
			System.out.println(configData);
			// 1 - launch arguments, аргументы запуска программы
			Main.launchArgs=params[0];
			// 2 - base URL, базовый адрес обновлений
			Main.baseUrl=params[1];
			// 3 - application folder, расположение программы
			Main.appFolder=params[2];
			// 4 - file name, имя обновляемого файла
			Main.fileName=params[3];
			// 5 - unpack archive, декларация распаковки
			Main.unpackArchive=params[4].equals("true");
			// 6 - launch after, запускать ли после распаковки
			Main.launchAfter=params[5].equals("true");
			// 7 - executable name
			Main.executableName=params[6];
			// 8 - unpack directory
			Main.unpackDir=params[7];
			// 8 параметров
			for (int i=0; i< 8; i++){
				System.out.println("params "+params[i]);
			}
		}
	}
	
	// метод распаковки, 1 аргумент - путь к файлу архиву, 2 аргумент - путь к папке, куда нужно 
	// распаковать архив
	static void extractZip(File file, String unpackDir) {
		// The archive is opened twice: zis walks the entries once to count them for the progress
		// bar, and zis2 supplies the entry data that is written out.
		ZipInputStream zis;
		ZipInputStream zis2;
		ZipEntry ze;
		ZipEntry ze2;
		
		System.out.println("folder "+unpackDir);
		// отображаем сообщение о распаковке
		Main.statusWindow.showColoredMessage("Подготовка к распаковке",
				0, Color.GREEN);
		//проверяем есть ли папка, если её нет, то создаём её
		if(!new File(unpackDir).exists())
		{
			new File(unpackDir).mkdirs();
		}
		
		System.out.println("dir "+unpackDir);
		
		byte[] buffer = new byte[1024];
		//берем полный путь к сохраняемой папке архива		
		System.out.println("zip file name "+file);
		System.out.println(unpackDir);
		System.out.println(file.getParent());
		File folder = new File(unpackDir);
		
		//проверяем путь на существование данной директории
		if (!folder.exists()) {
			// если её нет, то создаем её
			folder.mkdir();
		}
		try {	
			
			// entryNumber/entryCount is the fraction shown in the status window; the bar width is
			// its integer percent.
			int entryCount=0,entryNumber=0;
			// папка распаковки без ссылок и "..", с ней сверяется каждая запись
			Path root = folder.getCanonicalFile().toPath();
			// создаем поток чтения архива
			zis = new ZipInputStream(new FileInputStream(file));
			// получаем записи архива
			ze = zis.getNextEntry();
			ze2 = zis.getNextEntry();
			System.out.println("ze= "+ze);
			// подсчитываем количество записей
			while (ze2 != null){		
				entryCount++;
				ze2 = zis.getNextEntry();
			}		
			zis2 = new ZipInputStream(new FileInputStream(file));
			System.out.println("schet ="+entryCount);
			while (ze != null) {
				entryNumber++;
				// выводим номер текущей записи
				System.out.println("local "+entryNumber);
				double progress=(double)entryNumber/entryCount;
				System.out.println("proc "+progress);
				// отображаем процесс распаковки
				Main.statusWindow.showColoredMessage("Распаковка",(int)(progress*100), Color.ORANGE);
				// получаем полный путь к файлу без учета его родительской папки
				String fileName = ze.getName();
				// записываем в поток файла дестинации из заданной папки и дочернего пути получанного архива
				File nfile = new File(unpackDir + File.separator
						+ fileName);
				// запись архива не должна выходить за пределы папки распаковки
				if (!nfile.getCanonicalFile().toPath().startsWith(root)) {
					// Path.startsWith compares whole name elements, so a canonical "/x/outdir" is
					// not taken as lying inside "/x/out". One escaping entry aborts the whole
					// extraction with the red error message, and entries written before it stay on
					// disk.
					throw new IOException("Запись вне папки распаковки: " + fileName);
				}
				//проверяем, если полученный файл является директорией, то создаем его
				if (ze.isDirectory()) {
					// Directory entries are only created here. For files, the mkdirs below also
					// creates any parent folders that have no directory entry of their own.
					nfile.mkdir();
				} else {
					
					// создаем папки
					new File(nfile.getParent()).mkdirs();
					// создаем исходящий поток битов, пишущий в файл
					try (FileOutputStream fos = new FileOutputStream(nfile)) {
						// счетчик длины записываемых в файл данных
						int len;
						// производим считывание файла и записываем их в файл
						while ((len = zis2.read(buffer)) > 0) {
							// The 1024-byte buffer is shared by all entries and only the first len
							// bytes of each read are written.
							fos.write(buffer, 0, len);
						}
					}
				}
				// получаем следующую запись архива
				ze = zis2.getNextEntry();
			}
			
			// закрываем поток битов
			zis2.closeEntry();
			zis2.close();		
		} catch (IOException ex) {
			// выводим сообщение об ошибке
			Main.statusWindow.showColoredMessage("Ошибка в распаковке", 0,Color.RED);
		}
	}
}
