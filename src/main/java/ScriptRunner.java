/*
 * Parses a compiled script's block table in the constructor and serves the arguments of the block
 * at blockIndex to callers. Each block has an id and a list of typed arguments, all kept as
 * strings: numeric payloads as decimal text and string payloads decoded from UTF-16. readArg,
 * argType and readString all read the current block. readVar and writeVar choose between this
 * runner's 21 local variables and the shared GameCanvas.counters. A runner created with a parent
 * starts with a copy of that parent's variables.
 */
import java.util.Stack;
import java.util.Vector;

public final class ScriptRunner {
    
    public int pc;                  
    public boolean waiting;         
    public boolean finished;        
    public ScriptRunner parent;     
    public Stack callStack;
	public Vector pending;

    
    /**
     * Filled element by element from the parent, so later writes to this array do not reach the
     * parent's array.
     */
    public int[] varInts = new int[21];        
    public String[] varNames = new String[21]; 
    
    
    public int[] blockIds;          
    public String[][] stringArgs;       
    public int[][] argTypes;        
   

    /**
     * Must be set by the caller before readArg, argType or readString, since all three index the
     * block table with it.
     */
    public int blockIndex;          

    public Actor handler;           
    public Actor fallback;          
        
    public ScriptRunner(byte[] bytecode, ScriptRunner parent, Actor directTarget, Actor origin) {
    	callStack = new Stack();
    	pending = new Vector();
		
        this.parent = parent;
        this.handler = directTarget;
        this.fallback = origin;

        copyFromParent();
        
        int offset = 0;
		// The first four bytes are skipped unread. After that come a 16-bit block count and, per
		// block, a 16-bit id, a one-byte argument count, and per argument a one-byte type followed
		// by its payload.
		offset += 4;
		
		byte[] byte2 = new byte[2];
		System.arraycopy(bytecode, offset, byte2,0,byte2.length);
		offset += byte2.length;		
        int blockCount = GameCanvas.readInt16(byte2);  
        
        stringArgs = new String[blockCount][];
        argTypes = new int[blockCount][];
        blockIds = new int[blockCount];
        
        for (int block = 0; block < blockCount; block++) {
        	System.arraycopy(bytecode, offset, byte2,0,byte2.length);
        	offset += byte2.length;	
            blockIds[block] = GameCanvas.readInt16(byte2);
            
			byte[] byte1 = new byte[1];
			System.arraycopy(bytecode, offset, byte1,0,byte1.length);
			offset += byte1.length;		            
            // The byte is signed, so a count of 128 to 255 reads as negative and the array
            // allocation throws.
            byte argCount = byte1[0];        

            stringArgs[block] = new String[argCount];
            argTypes[block] = new int[argCount];
            
            for (int i = 0; i < argCount; i++) {
            	System.arraycopy(bytecode, offset, byte1,0,byte1.length);
            	offset += byte1.length;		  
                argTypes[block][i] = byte1[0];
                
                // Only the low 7 bits pick the payload; the high bit is kept in argTypes and
                // returned by argType. Types 0, 1, 2 and 4 carry a 4-byte integer stored as text,
                // so 5 becomes "5". Type 3 carries a 16-bit length followed by that many bytes.
                // Any other type reads no payload and leaves the string null.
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
     * scope 0 reads a local variable; anything else reads GameCanvas.counters.
     */
    public final int readVar(int scope, int index) {
		if (scope == 0)
			return varInts[index];
		else
			return GameCanvas.counters[index];
	}

	/**
	 * scope 0 writes a local variable, otherwise GameCanvas.counters. op 0 sets, 1 adds, 2
	 * subtracts, 3 multiplies and 4 divides; other ops change nothing. Dividing by a value of 0 throws
	 * ArithmeticException.
	 */
	public final void writeVar(int scope, int index, int op, int value) {
		if (scope == 0)
			switch (op) {
			case 0:
				varInts[index] = value;
				break;
			case 1:
				varInts[index] += value;
				break;
			case 2:
				varInts[index] -= value;
				break;
			case 3:
				varInts[index] *= value;
				break;
			case 4:
				varInts[index] /= value;
				break;
			}
		else
			switch (op) {
			case 0:
				GameCanvas.counters[index] = value;
				break;
			case 1:
				GameCanvas.counters[index] += value;
				break;
			case 2:
				GameCanvas.counters[index] -= value;
				break;
			case 3:
				GameCanvas.counters[index] *= value;
				break;
			case 4:
				GameCanvas.counters[index] /= value;
				break;
			}
	}
    
    /**
     * Type 1 is a local variable index and type 0 a literal. Every other type indexes
     * GameCanvas.counters, so its text must parse as an integer.
     */
    public final int readArg(int id) {			
    	
		// Example: type 1 with text "3" returns varInts[3], while type 0 with "3" returns 3
		// itself.
		if ((argTypes[blockIndex][id] & 0x7f) == 1) {
			
			return varInts[Integer
					.parseInt(stringArgs[blockIndex][id])];
		} else if ((argTypes[blockIndex][id] & 0x7f) == 0)
		
			return Integer.parseInt(stringArgs[blockIndex][id]);
		else
			
			return GameCanvas.counters[Integer
					.parseInt(stringArgs[blockIndex][id])];
	}   
        
        
    public final int argType(int id) {
		return argTypes[blockIndex][id];
	}
    
    public final String readString(int id) {
		
		       System.out.println(stringArgs[blockIndex][id]);
		return stringArgs[blockIndex][id];
	}
    
    
    /**
     * Copies values rather than sharing the parent's arrays, so the child starts with the parent's
     * state without aliasing it.
     */
    private void copyFromParent() {
		if (parent == null)
			return;
		for (int i = 0; i < 21; i++) {
			varInts[i] = parent.varInts[i];
			varNames[i] = parent.varNames[i];
		}
	}
    
    
}
