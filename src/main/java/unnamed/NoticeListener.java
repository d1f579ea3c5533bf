package unnamed;

public interface NoticeListener {
    /**
     * The user chose the notice's action on screen.
     */
    void handle(ScreenHandler screen, Notice notice);
}
