import java.util.Stack;
import java.util.Vector;

/**
 * Parsed script: an array of blocks, each with an id and arguments kept as text plus a type byte.
 * blockIndex selects the block the read methods use.
 */
public final class ScriptRunner {
    
    public int pc;                  
    public boolean waiting;         
    public boolean finished;        
    public ScriptRunner parent;     
    public Stack callStack;
	public Vector pending;

    
    /**
     * 21 local variables, copied from the parent on construction; later writes stay in this
     * runner.
     */
    public int[] varInts = new int[21];        
    public String[] varNames = new String[21]; 
    
    
    public int[] blockIds;          
    public String[][] stringArgs;       
    public int[][] argTypes;        
   

    public int blockIndex;          

    public Actor handler;           
    public Actor fallback;          
        
    public ScriptRunner(byte[] bytecode, ScriptRunner parent, Actor directTarget, Actor origin) {
    	callStack = new Stack();
    	pending = new Vector();
		
        this.parent = parent;
        this.handler = directTarget;
        this.fallback = origin;

        // Needs parent assigned just above.
        copyFromParent();
        
        // Layout: 4 header bytes skipped, then a 16-bit block count. Each block has a 16-bit id
        // and a 1-byte argument count, and each argument a type byte and a value.
        int offset = 0;
		byte[] magic = new byte[4];
		System.arraycopy(bytecode, offset, magic,0,magic.length);
		offset += magic.length;
		
		byte[] byte2 = new byte[2];
		System.arraycopy(bytecode, offset, byte2,0,byte2.length);
		offset += byte2.length;		
        int blockSum = GameCanvas.readInt16(byte2);  
        
        stringArgs = new String[blockSum][];
        argTypes = new int[blockSum][];
        blockIds = new int[blockSum];
        
        for (int block = 0; block < blockSum; block++) {
        	System.arraycopy(bytecode, offset, byte2,0,byte2.length);
        	offset += byte2.length;	
            blockIds[block] = GameCanvas.readInt16(byte2);
            
			byte[] byte1 = new byte[1];
			System.arraycopy(bytecode, offset, byte1,0,byte1.length);
			offset += byte1.length;		            
            // byte is signed, so an argument count above 127 is negative and the array creation
            // throws.
            byte argSum = byte1[0];        

            stringArgs[block] = new String[argSum];
            argTypes[block] = new int[argSum];
            
            for (int i = 0; i < argSum; i++) {
            	System.arraycopy(bytecode, offset, byte1,0,byte1.length);
            	offset += byte1.length;		  
                // Stored sign-extended with the high bit kept, so 0x81 becomes -127. Only the low
                // 7 bits pick the type.
                argTypes[block][i] = byte1[0];
                
                // Types 0, 1, 2 and 4 read a 4-byte int kept as decimal text. Type 3 reads a
                // 16-bit byte length, then that many UTF-16 bytes. Any other type reads nothing
                // more and leaves the entry null.
                switch (argTypes[block][i] & 0x7f) { 
                case 1: 
                case 0: 
                case 4: 
                case 2: 
                    byte[] byte4 = new byte[4];
                    System.arraycopy(bytecode, offset, byte4,0,byte4.length);
                    offset += byte4.length;		    
					stringArgs[block][i] = ""
							+ GameCanvas.readInt32(byte4);
                    break;
                case 3: 
                    System.arraycopy(bytecode, offset, byte2,0,byte2.length);
                    offset += byte2.length;		  
                    int len = GameCanvas.readInt16(byte2);
                    byte[] strBytes = new byte[len];
                    System.arraycopy(bytecode, offset, strBytes,0,strBytes.length);
                    offset += strBytes.length;		
					stringArgs[block][i] = GameCanvas.decodeUtf16(strBytes);
                    break;
                }
            }
        }
    }

    
    /**
     * amount 0 reads a local variable; anything else reads GameCanvas.counters.
     */
    public final int readVar(int amount, int id) {
		if (amount == 0)
			return varInts[id];
		else
			return GameCanvas.counters[id];
	}

	/**
	 * id 0 writes a local variable, otherwise GameCanvas.counters. type 0 sets, 1 adds, 2 subtracts, 3
	 * multiplies and 4 divides; other types change nothing. Dividing by a par of 0 throws
	 * ArithmeticException.
	 */
	public final void writeVar(int id, int amount, int type, int par) {
		if (id == 0)
			switch (type) {
			case 0:
				varInts[amount] = par;
				break;
			case 1:
				varInts[amount] += par;
				break;
			case 2:
				varInts[amount] -= par;
				break;
			case 3:
				varInts[amount] *= par;
				break;
			case 4:
				varInts[amount] /= par;
				break;
			}
		else
			switch (type) {
			case 0:
				GameCanvas.counters[amount] = par;
				break;
			case 1:
				GameCanvas.counters[amount] += par;
				break;
			case 2:
				GameCanvas.counters[amount] -= par;
				break;
			case 3:
				GameCanvas.counters[amount] *= par;
				break;
			case 4:
				GameCanvas.counters[amount] /= par;
				break;
			}
	}
    
    /**
     * Type 1 is a local variable index and type 0 a literal. Every other type indexes
     * GameCanvas.counters, so its text must parse as an integer.
     */
    public final int readArg(int id) {			
    	
		if ((argTypes[blockIndex][id] & 0x7f) == 1) {
			
			return varInts[Integer
					.parseInt(stringArgs[blockIndex][id])];
		} else if ((argTypes[blockIndex][id] & 0x7f) == 0)
		
			return Integer.parseInt(stringArgs[blockIndex][id]);
		else
			
			return GameCanvas.counters[Integer
					.parseInt(stringArgs[blockIndex][id])];
	}   
        
        
    /**
     * Returns the raw type, high bit included, so it may be negative.
     */
    public final int argType(int id) {
		return argTypes[blockIndex][id];
	}
    
    public final String readString(int id) {
		
		       System.out.println(stringArgs[blockIndex][id]);
		return (String) (stringArgs[blockIndex][id]);
	}
    
    
    private void copyFromParent() {
		if (parent == null)
			return;
		for (int i = 0; i < 21; i++) {
			varInts[i] = parent.varInts[i];
			varNames[i] = parent.varNames[i];
		}
	}
    
    
}
