/**
 * Node of a doubly linked list of note events; tick is the start time and pattern is the length.
 */
public class Step {
    public byte instrument;
    public byte velocity;
    public byte volume;
    public byte flag;
    public int tick;
    public int pattern;
    public Step next = null;
    public Step previous = null;

    public Step(int tick, byte instrument, byte velocity, byte volume, int pattern) {
        this.tick = tick;
        this.instrument = instrument;
        this.velocity = velocity;
        this.volume = volume;
        this.pattern = pattern;
        // flag always starts at 0.
        this.flag = 0;
    }
}
