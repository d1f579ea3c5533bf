/*
 * Callback that receives one result per blog id, then a completion call.
 */
package unnamed;

public interface ResultCallback
{
    public void onResult(String blogId, BlogResponse response);

    public void onComplete();
}
