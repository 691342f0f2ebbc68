package edu.uci.seallab.mudroid.mutationplugin.handlers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;

/**
 * This class contains static methods for writing the java, xml and fault files
 * after changing the DOM of the input projects.
 */
class Write {

	/**
	 * Read once when the class loads. Later changes to the setting are not seen.
	 */
	static boolean logEnabled = Params.isLogEnabled();

	/**
	 * This method writes the refactored java file into the muDroid folder of the
	 * project.
	 * 
	 * @param project
	 * @param mypackage
	 * @param unit
	 * @param muCount
	 * @param mutator
	 * @param rewriter
	 * @param importWriter
	 * @param LogImportWriter
	 * @throws MalformedTreeException
	 * @throws BadLocationException
	 * @throws CoreException
	 */
	public static void javaEdits(IProject project, IPackageFragment mypackage, ICompilationUnit unit, int muCount,
			String mutator, ASTRewrite rewriter, ImportRewrite importWriter, ImportRewrite LogImportWriter)
			throws MalformedTreeException, BadLocationException, CoreException {
		// creating the changes
		Document document = new Document(unit.getSource());
		// The edits are positions in the unit's current source, so the document must be built from
		// that same source.
		TextEdit edits = rewriter.rewriteAST();
		edits.apply(document);
		// Import edits are applied after the AST edits, on the same document.
		if (importWriter != null) {
			TextEdit importEdits = importWriter.rewriteImports(null);
			importEdits.apply(document);
		}

		// Create folder
		IPath path = project.getLocation().append("muDroid/");
		// mkdir creates one level only, so muDroid is created before the package folder. The
		// result is ignored, so an existing folder is fine.
		new File(path.toString()).mkdir();
		path = path.append(mypackage.getElementName());

		// Create folder for package
		new File(path.toString()).mkdir();

		// writing mutant to muDroid folder
		try {
			// Name pattern mutator_count:UnitName, e.g. WRD_WiFi_D_2:Main.java. An existing file
			// with that name is overwritten.
			BufferedWriter bw = new BufferedWriter(new FileWriter(path.toString() + "/" + mutator + "_" + muCount + ":"
					+ unit.getElementName()));
			bw.write(document.get());
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method apply the edits applied to the DOM to the input java file. This
	 * method is used to write logs to the project source code java file.
	 * 
	 * @param unit
	 * @param rewriter
	 */
	public static void logEdits(ICompilationUnit unit, ASTRewrite rewriter) {
		// When logging is off, nothing is written and the source stays unchanged.
		if (logEnabled)
			try {
				Document document = new Document(unit.getSource());
				TextEdit edits = rewriter.rewriteAST();
				edits.apply(document);
				// Unlike javaEdits, this changes the project's own source file, not a copy.
				unit.getBuffer().setContents(document.get());
				unit.save(null, true);
				unit.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * This method writes the refactored java file into fault file. We use fault
	 * file for fault injection testing.
	 * 
	 * @param project
	 * @param mypackage
	 * @param unit
	 * @param rewriter
	 * @param type
	 * @param subtype
	 * @param count
	 * @throws MalformedTreeException
	 * @throws BadLocationException
	 * @throws CoreException
	 */
	public static void fault(IProject project, IPackageFragment mypackage, ICompilationUnit unit, ASTRewrite rewriter,
			String type, String subtype, int count) throws MalformedTreeException, BadLocationException, CoreException {
		// creating the changes
		Document document = new Document(unit.getSource());
		TextEdit edits = rewriter.rewriteAST();
		edits.apply(document);

		// Create folder
		IPath path = project.getLocation().append("faults/");
		// The faults folder mirrors the muDroid layout, one subfolder per package.
		new File(path.toString()).mkdir();
		path = path.append(mypackage.getElementName());

		// Create folder for package
		new File(path.toString()).mkdir();

		try {
			// Name pattern count_type_subtype_UnitName, e.g. 3_a_b_Main.java.
			BufferedWriter bw = new BufferedWriter(new FileWriter(
					path.toString() + "/" + count + "_" + type + "_" + subtype + "_" + unit.getElementName()));
			bw.write(document.get());
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method writes the changed DOM of an XML file into the muDroid/res
	 * folder of the project.
	 * 
	 * @param project
	 * @param folder
	 * @param domSource
	 * @param mutator
	 * @param fileName
	 */
	public static void xmlEdits(IProject project, String folder, DOMSource domSource, String mutator, String fileName) {
		try {
			IPath path;
			// creating the changes
			path = project.getLocation().append("muDroid/");
			// Each level (muDroid, res, folder) is created separately because mkdir makes only one
			// level.
			new File(path.toString()).mkdir();
			path = path.append("res/");
			new File(path.toString()).mkdir();
			path = path.append(folder);
			new File(path.toString()).mkdir();
			// Name pattern mutator:fileName inside muDroid/res/folder.
			File xmlFile = new File(path.toString() + "/" + mutator + ":" + fileName);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer manifesttransformer;
			manifesttransformer = transformerFactory.newTransformer();
			StreamResult streamResult = new StreamResult(xmlFile);
			// The transformer is created without output properties.
			manifesttransformer.transform(domSource, streamResult);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
}
