package selnezo.libs.com.quarenia.tbsutil.logs;

/**
 * Crea generadores de logs por nombre de clase
 */
public class LogGeneratorFactory {

	/**
	 * Crear el generador de la clase indicada (constructor publico sin argumentos);
	 * si no se puede, el de consola.
	 */
	public static LogGenerator createLogGeneral(String className) {
		try {
			return (LogGenerator) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			System.out.println("LogGeneratorFactory: " + className + ": " + e + "; se usa la consola");
			return new ConsoleLogGeneratorImpl();
		}
	}
}
