/**
 * Node of a doubly linked list of note events; tick is the start time and length the note's length.
 */
public class Step {
    public byte channel;
    public byte pitch;
    public byte velocity;
    public byte flag;
    public int tick;
    public int length;
    public Step next = null;
    public Step previous = null;

    public Step(int tick, byte channel, byte pitch, byte velocity, int length) {
        this.tick = tick;
        this.channel = channel;
        this.pitch = pitch;
        this.velocity = velocity;
        this.length = length;
        // flag always starts at 0.
        this.flag = 0;
    }
}
