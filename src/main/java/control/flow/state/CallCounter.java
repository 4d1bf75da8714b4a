/*
 * A single static int counter open to all code in the process, starting at zero.
 */
package control.flow.state;

public class CallCounter
{
    public static int count;
}
