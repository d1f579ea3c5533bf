/*
 * A singly linked cell: one value plus a reference to the next cell.
 */
package unnamed;

public final class ListNode
{
   public ListNode next;
   
   public Object value;
}
