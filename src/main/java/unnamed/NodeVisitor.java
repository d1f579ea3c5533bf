/*
 * Callback interface receiving one Node per visit call.
 */
package unnamed;

public interface NodeVisitor {
	void visit(Node node);
}
