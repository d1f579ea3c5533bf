package unnamed;

public interface ResultCallback
{
    public void onResult(String level, BlogResponse response);

    public void onComplete();
}
