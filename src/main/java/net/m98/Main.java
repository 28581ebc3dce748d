package net.m98;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.StringTokenizer;

/**
 * Данный класс содержит метод, устанавливающий директорию для хранения временных файлов программы в зависимости от ОС (для temp файлов)
 * Загрузка конфигурационного файла, инициализация окна, поиск обновлений
 * Обеспечивает скачивание недостающих файлов, за счет сглежживания результатов проверки
 * Распаковка данных
 *  Всё это обеспечиваем, даже если сервер обновления недоступен
 */
public class Main {
	/**
	 * The window is created only when config.cfg exists. The download and unpack helpers report
	 * through it and assume it is already set.
	 */
	static StatusWindow statusWindow;
	/**
	 * These defaults are overwritten by Installer.loadConfig before use, because main reaches the
	 * update path only when config.cfg exists.
	 */
	static String launchArgs = "";// параметры запуска
	static String baseUrl = "";// URL адрес для скачивания обновлений
	static String appFolder = "";// папка в пользовательской директории для сохранения файлов программы
	static String fileName = "";// имя загружаемого файла
	static boolean unpackArchive = true;// флаг распаковки
	static boolean launchAfter = false;// флаг запускать ли после распаковки
	static String executableName = "";// наименование исполняемого файла
	static String unpackDir = "";// наименование директории, куда распаковывается zip файл
	
	// данная переменная отвечает за сообщение сервера о наличии или отсутствии обновлений
	private static String updateCheckResult = "";
	
	//точка входа
	public static void main(String[] args) {
		// создаем окно, которое отображается при отсутствии конфигурационного файла
		SetupWindow setupWindow = new SetupWindow();
		// инициализация объектов
		File appDir;
		// поучаем домашнюю папку пользователя 
		String strHomeFolder = System.getProperty("user.home", "");
		// создаем путь папки-назначения для сохранения программы и её данных
		String strAppDir = File.separator + "tempUPD" + File.separator;
		// в зависимости от ОС формируем полный путь к папке для сохранения распакованной программы
		switch (detectOs()) {
		// Codes come from detectOs: 0 linux/unix, 1 solaris/sunos, 2 windows, 3 mac, 4 anything
		// else.
		case 0:// unix
		case 4:// other
			appDir = new File(strHomeFolder + strAppDir);
			break;
		case 1:// solaris
			appDir = new File(strHomeFolder + strAppDir);
			break;
		case 2:// win
			// If HOMEDRIVE is unset, getenv returns null and the path becomes "null" plus a
			// separator. That path does not exist, so the user home is used instead.
			String homeDrive = System.getenv("HOMEDRIVE") + File.separator;
			File f = new File(homeDrive);
			if (!f.exists()) {
				appDir = new File(strHomeFolder + strAppDir);
				break;
			}
			appDir = new File(homeDrive + strAppDir);
			break;
		case 3:// mac
			appDir = new File(strHomeFolder, "Library/Application Support/" + strAppDir);
			break;
		default:// other
			appDir = new File(strHomeFolder + strAppDir);
			break;
		}
		// сохранение в статическое поле Installer
		Installer.appDir = appDir;
		// проверка, если папки для хранения конфигурационных файлов и временных файлов programm
		// существует, иначе создаем подобную папку 
		if (!Installer.appDir.exists()) {
			Installer.appDir.mkdirs();
		}
		// проверка на наличие файла config.cfg
		File config = new File(Installer.appDir.getAbsolutePath()
				+ File.separator + "config.cfg");
		if (config.exists()) {//он существует
			// вызываем метод, инициализирующий внутренние параметры, согласно файлу config.cfg
			Installer.loadConfig();
			// если один из параметров равен строке "null", то заменяем на пустую строку 
			if(launchArgs.equals("null")){
				// The literal text "null" in config.cfg means an empty value for these three
				// fields.
				launchArgs = "";
			}
			if(executableName.equals("null")){
				executableName="";
				
			}
			if(unpackDir.equals("null")){
				unpackDir="";
			}
			System.out.println("ur"+baseUrl);
			// создаем UI
				statusWindow = new StatusWindow();
				statusWindow.setVisible(true);
				// отображаем сообщение-статус об установке программы
				statusWindow.showMessage("Проверка обновлений", 0);
				// получаем полный путь к скачиваемому файлу
				String saveFile = new File(resolveInstallDir(), fileName).getAbsolutePath();
				// получаем полный путь к файлу-дестинации (файл, подлежащий обновлению)
				File file = new File(saveFile);
				// получаем полный путь к временной папке рядом с этим файлом
				File save = new File(file.getParentFile() + File.separator
						+ "temp");
				
				System.out.println(file.getParentFile());
				
				// если папка не существует, то создаем её
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				// если папка не существует, то создаем её
				if (!save.exists()) {
					// The "temp" folder next to the target file holds downloads until they replace
					// the target, so a broken download never overwrites the working copy.
					save.mkdirs();
				}
				// если файл-дестинация (файл, подлежащий обновлению) существует
				if (file.exists()) {
					// то запрашиваем у сервера результат проверки обновления
					try {
						// формируем ссылку на запрос результатов проверки обновления на сервере
						URL server = new URL(baseUrl + "check.php?ver="+ fileName +"@"+ MD5(saveFile));
						
						// посылаем запрос на сервер, получаем результат проверки, сохраняем его в updateCheckResult
						BufferedReader inMain = new BufferedReader(new InputStreamReader(server.openStream()));
						// baseUrl is concatenated without a separator, so it has to end with one.
						// The reply is "NO" (new file needed), "YES" (up to date), or anything
						// else. Anything else, including empty after a failed request or null from
						// readLine, sends checkAndReplace into its size-based fallback.
						updateCheckResult = inMain.readLine();
						
						inMain.close();
						System.out.println(updateCheckResult);
					} catch (IOException e) {
						// в случае неудачи, показываем сообщение 
						statusWindow.showColoredMessage(
								"Повторное подключение к сайту", 0, Color.GREEN);
						
						try {
							// The pause only keeps the reconnect message visible; no second
							// request is made, and updateCheckResult keeps its previous value.
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
						}
					}
					// если результат проверки "NO"
					if ("NO".equalsIgnoreCase(updateCheckResult)) {
						// то скачиваем файл заново во временную папку
						File savTo = new File(save, fileName);
						// downloadFile deletes savTo when the transfer fails or is short, so its
						// existence below means a complete file.
						downloadFile(
								savTo.getAbsolutePath(),
								baseUrl + fileName,
								"Выполняется загрузка программы");
						// и только полностью скачанным файлом переписываем прежний (на месте, права файла сохраняются)
						if (savTo.exists()) {
							// Writing through a FileOutputStream on the existing file replaces its
							// contents while keeping the same file and its permissions.
							try (FileOutputStream out = new FileOutputStream(file)) {
								Files.copy(savTo.toPath(), out);
							} catch (IOException e) {
								statusWindow.showColoredMessage("Не удалось выполнить загрузку", 0, Color.RED);
							}
							savTo.delete();
						}
					}
				}
				
				// на этом этапе у нас файл скачан и его результат проверки получен (или 
				// не получен)
				
				// ниже идет код проверки полученных файлов, которая основана на сравнении размера
			
				checkAndReplace(save, file);
				// если требуется распаковка загруженного архива
				if (unpackArchive) {
					// то в заданную пользователем папку распаковываем архив
					Installer.extractZip(
							new File(resolveInstallDir(), fileName), file
									.getParent()
									+ File.separator + unpackDir);
				}
				// если программу запустить после установки и архив был распакован
				if (launchAfter && unpackArchive) {
					// то запускаем программу, путь которой указан в вызываемом методе
					launchApp(file.getParent() + File.separator + unpackDir
							+ File.separator + executableName);
					// если требуется запуск, но не требуется распаковка
				} else if (launchAfter && !unpackArchive) {
					// то запускаем программу, путь которой указан в вызываемом методе
					launchApp(saveFile);
				}
				// This point is reached only when launchAfter is false, because launchApp itself
				// waits and then calls System.exit.
				try {
					// ожидаем заврешения запуска
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				// и завершаемся, так как более делать нечего
				System.exit(0);
		} else {
			// если конфигурационный файл не создан, то отображаем окно
			setupWindow.setVisible(true);
		}
	}

	// метод, возвращающий размер файла по ссылке в байтах
	private static int getRemoteSize(URL url) {
		// Returns the Content-Length from a HEAD request, or -1 when the server gives no length or
		// the request fails.
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("HEAD");
			con.getInputStream();
			return con.getContentLength();
		} catch (IOException e) {
		}
        finally {
                con.disconnect();
        }
        return -1;
	}
	
	// метод, проверяет условие на скачанный файл. На практике, несколько раз бывает ошибка скачивания,
	// данная функция определяет: либо файл скачался полностью (тогда полсле проверки отсутствия обновления, 
	// скачанный файл подменяется на файл источник обновления).
	private static void checkAndReplace(File save, File file) {
		// Fallback for when the server gave neither "NO" nor "YES": the local file is compared by
		// size with the remote one, and by MD5 with a fresh download.
		boolean downloadAttempted=false;	
		// если ответ сервера не равен "NO" или "YES", то выполняем внутренний код метода
		//, иначе сразу же завершаем работу этого метода
		if (!"NO".equalsIgnoreCase(updateCheckResult)&&!"YES".equalsIgnoreCase(updateCheckResult)) {
			File savTo = new File(save + File.separator + fileName);
			if (savTo.exists()) {
				// A leftover temp file from an earlier run is removed so it cannot be mistaken for
				// a new download.
				savTo.delete();
			}
			//если сервер не работает, проверяем по раземру скачанного файла
			System.out.println(savTo.getAbsolutePath()+"  "+file.getAbsolutePath());
			try {
				
				// file.length() is never negative (0 for a missing file), so a failed HEAD (-1)
				// always leads to a download.
				if(file.length()!=getRemoteSize(new URL(baseUrl+fileName)))
				{
					downloadAttempted=true;
					downloadFile(savTo.getAbsolutePath(), baseUrl + fileName,
							"Проверка хеш-суммы");
				}
			} catch (MalformedURLException e) {
				downloadAttempted=true;
				downloadFile(savTo.getAbsolutePath(), baseUrl + fileName,
						"Проверка хеш-суммы");
			}
			try {
				System.out.println(file.length()+"  "+getRemoteSize(new URL(baseUrl+fileName)));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
	
			
			// если файлы идентичны (хеш-сумма) или файл не скачался  
			// , но перед этим длина равном размере скачанного файла был равен размеру файла указанному в 
			// сервере, то завершаем метод
			if (MD5(savTo.getAbsolutePath()).equals(MD5(file.getAbsolutePath() ) ) || (!savTo.exists()&&!downloadAttempted)) {
				// MD5 gives "0" for a missing file, so two missing files also compare equal here.
				// With no attempted download and no temp file, the size check has already
				// confirmed the local copy.
				return;
			}
			// если файл скачан полностью, то сначала удаляем файл источник, затем подменяем на скачанный файл 
			if (savTo.exists()) {
				// Unlike the "NO" path, this deletes and renames. The rename result is only
				// printed, so a failed rename leaves the target deleted and the new file in temp.
				file.delete();
				System.out.println("delete");
				boolean b = savTo.renameTo(file);
				
				System.out.println(b);
			}
		}
	}

	// метод, отвечающий за запуск приложение при помоши ввода в консоль исполняемой команды программы
	private static void launchApp(String executable) {
		// This method never returns: after starting the process it waits 3.5 seconds and ends the
		// JVM.
		statusWindow.showColoredMessage("Выполняется запуск программы", 0, Color.GREEN);
		// создаем массив строк, который будем использовать в качестве параметров запуска программы
		ArrayList<String> commandLine = new ArrayList<String>();
		// The choice depends on the extension of the downloaded fileName, not of executable. A JAR
		// is run with this JVM's own java binary, with executable as the classpath and the parent
		// folder as working directory.
		if (isJarTarget()) {
			// для версии, запускаемой как JAR нам необходимо:
			// указать путь к исполняющей джава, а затем аргументы запуска
			String javaPath = System.getProperty("java.home") + File.separator + "bin" + File.separator
					+ "java";
			// сам путь к исполняющей джава
			commandLine.add(javaPath);
			// аргумент с указанием максимального выделения объема памяти
			commandLine.add("-Xmx64M");
			// декларируем CLASSPATH
			commandLine.add("-classpath");
			// передаем хранимый путь (скормился из метода)
			commandLine.add(executable);
			// создаем ссылку на mainClass
			commandLine.add("Mainclass");
			// параметр запуска
			commandLine.add("start");
			// обрабатываем команды и задаем рабочую директорию
			ProcessBuilder pb = new ProcessBuilder(commandLine);
			pb.directory(new File(executable).getParentFile());
			try {
				// непосредсвенно, вызов процесса
				Process process = pb.start();
				// в случае ошибки - сообщаем об этом
				if (process == null) {
					statusWindow.showColoredMessage("Ошибка запуска программы",
							0, Color.RED);
				}
			} catch (IOException e) {
				statusWindow.showColoredMessage("Ошибка запуска программы", 0,
						Color.RED);
			}
		} else {
				try {
					// создаем путь, но, по сути, этот код избыточен
					String strPath = new File(executable).getAbsolutePath();
					// производим вызов Runtime.exec с указанием полного пути к программе
					// и указанием пользовательских параметров запуска
					// путь к программе и каждый параметр запуска передаем отдельными аргументами
					commandLine.add(strPath);
					// StringTokenizer splits only on whitespace and ignores quotes. For example,
					// -a "b c" becomes three arguments: -a, "b and c".
					StringTokenizer tokens = new StringTokenizer(launchArgs);
					while (tokens.hasMoreTokens()) {
						commandLine.add(tokens.nextToken());
					}
					Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
					// если возникает ошибка
					if (process == null) {
						statusWindow.showColoredMessage(
								"Ошибка запуска программы", 0, Color.RED);
					}
				} catch (IOException e) {
					statusWindow.showColoredMessage("Ошибка запуска программы",
							0, Color.RED);
				}
	
		}
		try {
			Thread.sleep(3500);
		} catch (InterruptedException e) {
		}
		System.exit(0);
	}

	// метод получения HASHE суммы скачанного файла
	private static String MD5(String filePath) {
		// если файл не существует, то возвращаем пустую сумму тотальную, которая точно
		// сигнализирует, что файл пустой, а тем самым, что он не скачан
		if (!new File(filePath).exists()) {
			// "0" can never equal a real digest, which is always 32 hex characters.
			return "0";
		}
		FileInputStream fis = null;
		DigestInputStream dis = null;
		BufferedInputStream bis = null;
		Formatter formatter = null;
		
		// непосредственно вычисляем MD5 сумму путем вызова класса MessageDigest с указанием алгоритма MD5, создаем 
		// потоки байтов для полученного скачанного файла, складываем в DigestInputStream текущий скачанный файл
		// вшитый в поток байтов, вычисляем MD5 сумму с помощью метода digest
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(filePath);
			bis = new BufferedInputStream(fis);
			dis = new DigestInputStream(bis, md);
			while (dis.read() != -1)
				;
			// сохраняем сумму в переменную mdCheckSum
			byte[] mdCheckSum = md.digest();
			formatter = new Formatter();
			// форматируем окончательное результат суммы
			for (byte b : mdCheckSum) {
                // %02x on a Byte formats it as unsigned two-digit hex, so byte -1 becomes "ff".
                // The 16 digest bytes give 32 characters.
                formatter.format("%02x", b);
            }
			// возвращаем результат в формат String
			return formatter.toString();
		} catch (Exception e) {
			// Any read or algorithm error is reported the same way as a missing file.
			return "0";
		} finally {
			// закрываем потоки
			try {
				fis.close();
			} catch (Exception e) {
			}
			try {
				dis.close();
			} catch (Exception e) {
			}
			try {
				bis.close();
			} catch (Exception e) {
			}
			try {
				formatter.close();
			} catch (Exception e) {
			}
		}
	}

	// скачивание файла по заданной ссылке
	private static void downloadFile(String to, String url, String message) {
		// The caller treats the existence of the target file as success: every IOException path
		// deletes it, while a malformed URL returns before the file is created.
		BufferedInputStream in;
		FileOutputStream out = null;
		// количество сохраненного на текущей момент объема
		long bytesDownloaded = 0;
		try {
			// вычисляем размер скачиваемого файла по заданной ссылке
			URL fileUrl = new URL(url);
			URLConnection connection = fileUrl.openConnection(); 
			connection.setDefaultUseCaches(false) ;
			// Content-Length is read from a separate connection, and -1 means unknown. Percent
			// example: 512000 of 1024000 bytes gives 512000*100/1024000 = 50.
			int filesize=connection.getContentLength();
			// создаем байтовый входящий громадный поток загружаемых байтов
			in = new BufferedInputStream(new URL(url).openStream());
			// создаем байтовый исходящий поток записываемого байтов в файл-дестинацию, которая подлежит
			// восстановлению
			out = new FileOutputStream(to);
			// создаем массив байтов, который и собственно будет записываться в файл
			byte[] buffer = new byte[1024];
			// переменная, отвечающая за чтение из входящего потока, именно в этом методе всё и происходит
			int numRead;

			// цикл чтения входящего потока до его окончания
			while ((numRead = in.read(buffer, 0, buffer.length)) != -1) {
				// увеличиваем текущее сохраненное значение байтов
				bytesDownloaded += numRead;
				// высчитываем процент загруженных байтов
				
				long percent = bytesDownloaded * 100 / filesize;
				// отображаем процент в виде полосы
				statusWindow.showColoredMessage(message + " (" + percent + "%)",
						(int) percent, Color.ORANGE);
				// записываем в выходящий поток полученный в закачке данный по имеющейся длине
				// смещение всегда равно нулю, так как файл открывается с нулевого индекса и
				// до конечной длины, сама запись в файл производится в выходящем потоке с указанием 
				// буфера
				out.write(buffer, 0, numRead);
			}
			// соединение оборвалось раньше конца файла
			if (bytesDownloaded < filesize) {
				// This check only applies when a length was reported; with -1 any amount counts as
				// complete.
				throw new IOException("Файл скачан не полностью");
			}
			// завершаем закачку
			statusWindow.showMessage("Загрузка завершена", 0);
			// закрываем потоки
			in.close();
			out.close();
		} catch (MalformedURLException e) {
			// выводим ошибку
			statusWindow.showColoredMessage("Не удалось выполнить загрузку",
					0, Color.RED);
		} catch (IOException e) {
			// закрываем и удаляем недокачанный файл, чтобы он не подменил собой целый
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e1) {
			}
			// The stream is closed first so the partial file can be deleted.
			new File(to).delete();
			// выводим ошибку
			statusWindow.showColoredMessage("Не удалось выполнить загрузку",
					0, Color.RED);
		}
	}

	// мотод, который вычисляет текущую папку приложения в зависимости от ОС
	private static File resolveInstallDir() {
		// по аналогии с методом main, где папка устанавливается полностью,
		// то здесь папка для хранения файлов и сами файлы в ней самой
		String strHomeFolder = System.getProperty("user.home", "");
		// Mirrors the OS switch in main, but uses the configured appFolder instead of tempUPD.
		String strAppDir = File.separator + appFolder + File.separator;
		switch (detectOs()) {

		case 0:// unix
		case 4:// other
			return new File(strHomeFolder + strAppDir);
		case 1:// solaris
			return new File(strHomeFolder + strAppDir);
		case 2:// win
			String homeDrive = System.getenv("HOMEDRIVE") + File.separator;
			File f = new File(homeDrive);
			if (!f.exists()) {
				return new File(strHomeFolder + strAppDir);
			}
		
			return new File(homeDrive + strAppDir);
		case 3:// mac
			return new File(strHomeFolder,"Library/Application Support/" + strAppDir);
		default:
			return new File(strHomeFolder + strAppDir);
		}
	}

	// метод который вычисляет, является ли файл для скачивания Jar файл
	private static boolean isJarTarget() {
		// получаем расширение файла
		String fileType = fileName.substring(fileName.lastIndexOf('.') + 1);
		// The comparison is case-sensitive and uses the text after the last dot. A name without a
		// dot is compared whole, so "APP.JAR" or "jar" with no dot give false.
		if (fileType.equals("jar")) {
			return true;
		}
		return false;
	}

	// метод, который проверяет тип ОС
	static int detectOs() {
		// Order matters: the first match wins, so any name containing "win" maps to 2 before the
		// other checks run.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("win")) {
			return 2;
		} else if (os.contains("mac")) {
			return 3;
		} else if (os.contains("solaris")) {
			return 1;
		} else if (os.contains("sunos")) {
			return 1;
		} else if (os.contains("linux")) {
			return 0;
		} else if (os.contains("unix")) {
			return 0;
		} else {
			return 4;
		}
	}

}
