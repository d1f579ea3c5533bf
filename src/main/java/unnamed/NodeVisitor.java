package unnamed;

public interface NodeVisitor {
	void visit(Visitable vertex);
}
