/**
 * 500 slots in two parallel arrays; a slot is free when its items entry is null.
 */
public final class ItemStorage {
	
	private static final int CAPACITY = 500;
	private Object[] items;
	private int[] counts;
	
	
	public ItemStorage() {
		allocate();
	}
	
	public final void clear() {
		for (int slot = 0; slot < CAPACITY; slot++) {
			items[slot] = null;
			counts[slot] = 0;
		}
	}

	private void allocate() {
		items = null;
		counts = null;
		items = new Object[CAPACITY];
		counts = new int[CAPACITY];
	}
	
	/**
	 * Overwrites the slot with no checks on slot range or the previous content.
	 */
	public final void put(ItemInfo item, int amount, int slot) {
		items[slot] = item;
		counts[slot] = amount;
	}
	
	/**
	 * Returns {ItemInfo, Integer count} pairs whose getType equals type, or null when none match.
	 * A bubble sort then orders them by getSortOrder ascending; it swaps only on strictly greater, so
	 * ties keep slot order.
	 */
	public final Object[][] queryByType(int type) {
		int count = 0;
		int[] indices = new int[CAPACITY];		
		
		for (int x = 0; x < CAPACITY; x ++)
			if (items[x] != null) {		
				System.out.println(((ItemInfo) items[x]).getType());
				if (((ItemInfo) items[x]).getType() == type) {
					indices[count] = x;
					count++;	
				}
			}
			
		
		if (count == 0) {
			return null;
		}
		
		Object[][] ret = new Object[count][2];
		
		for (int x = 0; x < count; x ++) {
			ret[x][0] = items[indices[x]];
			ret[x][1] = new Integer(counts[indices[x]]);
		}
		
		
		((ItemInfo) ret[0][0]).getSortOrder();
		for (int x = 0; x < count - 1; x ++) {
			for (int y = 0; y < count - 1; y ++) {
				if (((ItemInfo) ret[y][0]).getSortOrder() > (((ItemInfo) ret[y + 1][0]).getSortOrder())) {
					Object[] temp = new Object[2];
					temp[0] = ret[y + 1][0];
					temp[1] = ret[y + 1][1];
					ret[y + 1][0] = ret[y][0];
					ret[y + 1][1] = ret[y][1];
					ret[y][0] = temp[0];
					ret[y][1] = temp[1];
				}
			}
		}
		
		
		// One pass over neighbours with equal getSortOrder moves the larger count forward. Each item
		// moves with its count.
		for (int x = 0; x < count - 1; x ++) {
			if ((((ItemInfo) ret[x][0]).getSortOrder() == (((ItemInfo) ret[x + 1][0]).getSortOrder()))
					&& ((Integer) ret[x][1]).intValue() < ((Integer) ret[x + 1][1]).intValue()) {
				Object[] temp = ret[x];
				ret[x] = ret[x + 1];
				ret[x + 1] = temp;
			}
		}
		
		return ret;
	}
	
	public final ItemInfo getItem(int slot) {
		
		return (ItemInfo) items[slot];
	}
	
	
	public final ItemInfo findById(int id) {
		for (int i = 0; i < CAPACITY; i++) {
			if (items[i] != null) {				
				if (id == ((ItemInfo)items[i]).itemId) { 
					return (ItemInfo) items[i];	
				}					
			}
		}
		return null;
	}
	
	
	/**
	 * Tops up the first stack of this id whose count is below getMaxStack, the per-stack cap. If
	 * amount does not fit, the stack is filled to the cap and the rest goes into the first free
	 * slot. Example: cap 10, count 7, amount 5 gives 10 here and 2 in a new slot. Returns false,
	 * leaving the stack unchanged, when no slot is free.
	 */
	public final boolean addItem(int id, int amount) {
		
		for (int slot = 0; slot < CAPACITY; slot++) {
			if (items[slot] != null) {
				if (id == ((ItemInfo)items[slot]).itemId)	 {
					if(counts[slot]<((ItemInfo) items[slot]).getMaxStack()) {
						if(!(counts[slot]+amount>((ItemInfo) items[slot]).getMaxStack())) {
							counts[slot] += amount;
						}
						else {
							
							for(int spare=0;spare<CAPACITY;spare++){
								if(items[spare] == null) {
									items[spare] = new ItemInfo(id);		
									counts[spare] =amount-(((ItemInfo) items[slot]).getMaxStack()-counts[slot]);
									counts[slot]=((ItemInfo) items[slot]).getMaxStack();
									return true;
								}
							}
							return false;
						}
						return true;
					}
				}				
			}
		}		
		
		// A new stack is used when no existing stack has room. An item with cap 1 always gets
		// count 1, whatever amount was asked.
		for (int slot = 0; slot < CAPACITY; slot++) {
			if (items[slot] == null) {
				items[slot] = new ItemInfo(id);		

				if(((ItemInfo) items[slot]).getMaxStack()==1) counts[slot] = 1;
				else 
					 counts[slot] += amount;
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns false without changes when all stacks of this id together hold less than amount.
	 * Otherwise it empties stacks one at a time until amount is covered.
	 */
	public final boolean removeItem(int itemID, int amount) {
		int held = 0;
		int matchCount= 0;
		
		// Each pass records the indices of every matching slot.
		int[] matchSlots = new int[CAPACITY];
		for (int i = 0; i < CAPACITY; i++) {
			if ((items[i] != null) && (((ItemInfo)items[i]).itemId == itemID))	{
				held += counts[i];
			}
		}
		
		
		if (amount > held) return false;
		
		
		while (amount != 0) {
			for (int i = 0; i < CAPACITY; i++) {
				if ((items[i] != null) && (((ItemInfo)items[i]).itemId == itemID))	{
					matchSlots[matchCount] = i;
					matchCount++;
				}
			}	
		
			
			
			int target = matchSlots[0];
			for(int i = 0; i < matchCount-1;i++) {
				// Starts at the first matching stack and moves to a later one whenever it is
				// smaller than the stack before it.
				if(counts[matchSlots[i]] >counts[matchSlots[i+1]]) target=matchSlots[i+1];
			}
			
			
			if (counts[target] >= amount) {
				counts[target] = counts[target] - amount;
				if (counts[target] == 0) items[target] = null;
				
				return true;
			} else {				
				
				amount -= counts[target];
				
				items[target] = null;
				counts[target] = 0;
				// Reset so the next pass rebuilds the index list from the start.
				matchCount=0;
			}
		}

		return true;
	}
	
	
	public final int getCount(int slot) {
		return counts[slot];
	}
	
	
	public final int countEmpty() {
		int count = 0;
		for (int slot = 0; slot < CAPACITY; slot++)
			if (items[slot] == null) count++;
		return count;
	}
	
	
}
