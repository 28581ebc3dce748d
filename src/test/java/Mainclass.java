import java.nio.file.Files;
import java.nio.file.Paths;

// Программа, которую тесты кладут в app.jar: записывает свои аргументы в args.txt рабочей папки
public class Mainclass {
	public static void main(String[] args) throws Exception {
		// Because the path is relative, the file lands in the launched process's working
		// directory.
		Files.write(Paths.get("args.txt"), String.join(" ", args).getBytes());
	}
}
