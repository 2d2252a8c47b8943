/**
 * Keeps a meta event's time and its raw bytes in data; Step receives the fixed status 0xFE with
 * zeros for the other values.
 */
public final class MetaEvent extends Step{
	public byte[] data;

        public MetaEvent(int pTime, byte[] pData){
		super(pTime, (byte) 0xFE, (byte)0,(byte) 0,0);
        data=pData;
        }
}
