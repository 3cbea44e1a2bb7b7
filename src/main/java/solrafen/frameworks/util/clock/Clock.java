/*
 * Abstracts the source of the current time in milliseconds: WALL_CLOCK reads the system clock,
 * while VirtualClock returns a value that callers set or advance by hand.
 */
package solrafen.frameworks.util.clock;

	public interface Clock {

		public static final Clock WALL_CLOCK = new Clock(){
	
			@Override
			public long currentTimeMillis() {
				return System.currentTimeMillis();
			}};
			
		public long currentTimeMillis();
		
		public static class VirtualClock implements Clock {
			
			private long mValue = 0;
		
			public void setTime(final long pValue) {
				mValue = pValue;	
			}
			
			public void inc(long p_Millis) {
				mValue += p_Millis;	
			}
					
			@Override
			public long currentTimeMillis() {
				return mValue;
			}};
	}
