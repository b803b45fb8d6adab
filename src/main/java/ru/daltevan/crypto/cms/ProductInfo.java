package ru.daltevan.crypto.cms;

import java.util.ResourceBundle;

import ru.daltevan.crypto.utils.EvaluationChecking;
import ru.daltevan.sccsp_obfuscated.LibraryCheck;

public final class ProductInfo {

	/**
	 * A missing bundle or missing key fails class initialisation, so every static accessor and
	 * checkEvaluation fail with it.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("ru.daltevan.crypto.cms.version");

	private static final String name = bundle.getString("product.vendor") + " " + bundle.getString("product.name");
	private static final String version = bundle.getString("product.version");
	/**
	 * parseBoolean yields true only for "true" in any letter case. Any other value, such as "yes",
	 * means not a trial.
	 */
	private static final boolean trial = Boolean.parseBoolean(bundle.getString("product.trial"));
	private static final String copyright =
		bundle.getString("product.copyright.1") + System.getProperty("line.separator") + bundle.getString("product.copyright.2");

	/**
	 * Runs LibraryCheck first, then passes the trial flag and product name to EvaluationChecking.
	 */
	static void checkEvaluation() {
		LibraryCheck.run();
		EvaluationChecking.check(trial, name);
	}

	public static String getCopyright() {
		return copyright;
	}

	public static String getName() {
		return name;
	}

	public static String getVersion() {
		return version;
	}

	public static boolean isTrial() {
		return trial;
	}

	public String toString() {
		String newLine = System.getProperty("line.separator");
		return getName() + " " + getVersion() + newLine + getCopyright();
	}

}
