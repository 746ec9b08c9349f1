/*
 * Turns a fragment of Java source of unknown shape into a JLS3 DOM tree and recovers its text.
 * createAST tries parser kinds from widest to narrowest and uses isParsed to reject results that
 * hold nothing. Bare statements are wrapped in a method named MISSING and reparsed as class body
 * declarations. getContent undoes that wrapping, returning only the statements or the first member
 * when the type or method is named MISSING.
 */
package DorlaTro;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * ASTNodeWrapper class
 * - Create the ASTNode for a given content (ASTParser wrapper)
 */

public class ASTNodeWrapper {
	
	/*
	 * Static method to parse the content of the data string into AST node
	 */
	public static ASTNode createAST(String data) {	
		// First, try as a compilation unit
		ASTParser parser = ASTParser.newParser(AST.JLS3); 
		parser.setSource(data.toCharArray()); 
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		
		// ASTParser returns to its default settings after createAST, so each later attempt creates
		// and configures a new parser.
		ASTNode anAST = parser.createAST(null); 
		
		if (isParsed(anAST))
			return anAST;
		
		// If not passed, try as a class body
		parser = ASTParser.newParser(AST.JLS3); 
		parser.setSource(data.toCharArray()); 
		parser.setKind(ASTParser.K_CLASS_BODY_DECLARATIONS);
		
		anAST = parser.createAST(null); 
		
		if (isParsed(anAST)) 
			return anAST;
		
		// If not passed, try as a block of statements
		parser = ASTParser.newParser(AST.JLS3); 
		parser.setSource(data.toCharArray()); 
		parser.setKind(ASTParser.K_STATEMENTS);
		
		anAST = parser.createAST(null); 
		
		// A non-empty Block means the text is bare statements. Wrapping them in a MISSING method
		// turns them into a class body, so the caller gets a TypeDeclaration that getContent can
		// unwrap. This result is returned without another isParsed check.
		if (isParsed(anAST)) {
			// Add heading and ending to the data and re-parse
			data = "public void MISSING(){\n" + data + "\n}"; 
			parser = ASTParser.newParser(AST.JLS3); 
			parser.setSource(data.toCharArray()); 
			parser.setKind(ASTParser.K_CLASS_BODY_DECLARATIONS);

			anAST = parser.createAST(null);
			return anAST;
		}
		
		// If not passed, try once again with modified data by adding ; at the end
		if (data.trim().endsWith(")")) {
			data = "public void MISSING(){\n" + data + ";\n}";
			parser = ASTParser.newParser(AST.JLS3); 
			parser.setSource(data.toCharArray()); 
			parser.setKind(ASTParser.K_CLASS_BODY_DECLARATIONS);
			
			anAST = parser.createAST(null); 
			return anAST;
		}
		System.err.println("Failed to create AST");
		return null;
	}
	
	/*
	 * Static method to return the content of the given node
	 */
	public static String getContent(ASTNode node) {
		String content= "";  
		
		// Statement texts are joined in order with nothing added between them. A compilation unit
		// must hold at least one type, since only the first is read.
		switch(node.getNodeType()) {
		case ASTNode.COMPILATION_UNIT:
			CompilationUnit cu = (CompilationUnit) node;
			TypeDeclaration type = (TypeDeclaration) cu.types().get(0);
			if (type.getName().toString().equals("MISSING")) {
				if (type.getMethods() != null && type.getMethods().length > 0) {
					MethodDeclaration method = type.getMethods()[0];
					if (method.getName().toString().equals("MISSING")) {
						Block block = method.getBody();
						for (int i=0; i<block.statements().size(); i++) 
							content += block.statements().get(i).toString();
					} else 
						content = method.toString();
					
				} else if (type.getFields() != null && type.getFields().length > 0) {
					FieldDeclaration field = type.getFields()[0];
					content = field.toString();
				} else 
					content = cu.toString();
			} else 
				content = cu.toString();
			break;
		case ASTNode.BLOCK:
			Block block = (Block) node;
			for (int i=0; i<block.statements().size(); i++) 
				content += block.statements().get(i).toString();
			break;
		case ASTNode.TYPE_DECLARATION:
			type = (TypeDeclaration) node;
			if (type.getName().toString().equals("MISSING")) {
				if (type.getMethods() != null && type.getMethods().length > 0) {
					MethodDeclaration method = type.getMethods()[0];
					if (method.getName().toString().equals("MISSING")) {
						block = method.getBody();
						for (int i=0; i<block.statements().size(); i++) 
							content += block.statements().get(i).toString();
					} else 
						content = method.toString();
					
				} else if (type.getFields() != null && type.getFields().length > 0) {
					FieldDeclaration field = type.getFields()[0];
					content = field.toString();
				} else 
					content = type.toString();
			} else 
				content = type.toString();
			break;
		// For a method declaration only its body statements are returned and the signature is
		// dropped.
		case ASTNode.METHOD_DECLARATION:
			MethodDeclaration method1 = (MethodDeclaration) node;
			Block block1 = method1.getBody();
			for (int i=0; i<block1.statements().size(); i++) 
				content += block1.statements().get(i).toString();
			break;
		default: 
			content = node.toString();
		}		
		
		return content;
	}
	
	/**
	 * Accepts a compilation unit with a type, a block with a statement, or a type declaration with
	 * a body declaration. Every other node type fails, which sends createAST on to its next
	 * attempt.
	 */
	private static boolean isParsed(ASTNode node) {
		boolean pass = true;
		
		switch(node.getNodeType()) {
		case ASTNode.COMPILATION_UNIT:
			CompilationUnit cu = (CompilationUnit) node;
			if (cu.types() == null || cu.types().size() <= 0 )
				pass = false;
			break;
		case ASTNode.BLOCK:
			Block block = (Block) node;
			if (block.statements() == null || block.statements().size() <= 0)
				pass = false;
			break;
		case ASTNode.TYPE_DECLARATION:
			TypeDeclaration type = (TypeDeclaration) node;
			if (type.bodyDeclarations() == null || type.bodyDeclarations().size() <= 0)
				pass = false;
			break;
		default: 
			pass = false;
		}
		return pass;
	}
	
}
