package unnamed;

public interface NodeVisitor {
	void visit(Node vertex);
}
