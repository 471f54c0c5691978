package com.renrolia.circuit;

public final class Flicker 
{
	// Variables Globales
	
	private int[] counters = new int[10];
	private int[] thresholds;
	private boolean[] active;
    private boolean[] expired;
    private int[] intervals ;
    /**
     * Readiness level; 128 or more means the tables are ready.
     */
    private static int readyLevel;
    private static int[] lookup;
    /**
     * Scale value derived from the frame progress.
     */
    public int scale;
    /**
     * Accumulated phase of the oscillation on the effect.
     */
    private int phase;
    /**
     * Horizontal shift for the current frame.
     */
    private int shiftX;
    /**
     * Ramp that advances the sine table lookup.
     */
    private int fade;
    
	/**
	 * Every construction rebuilds the shared static lookup table.
	 */
	public Flicker( int width, int height, int source, int mode, int type )
	{
        // Initialize counters.
		int i = 0;
        for( i = 0; i < counters.length; i++ )
        {
            counters[i] = 0;
        }
        // Initialize levels.
        thresholds = new int[10];
        for( i = 0; i < thresholds.length; i++ )
        {
            thresholds[i] = 0;
        }
        // Initialize status.
        active = new boolean[counters.length];
        for( i = 0; i < active.length; i++ )
        {
            active[i] = false;
        }
        expired = new boolean[thresholds.length];
        for(i = 0; i < expired.length; i++ )
        {
            expired[i] = false;
        }
        
        intervals = new int[10];
        for( i = 0; i < intervals.length; i++ )
        {
            intervals[i] = -1;
        }
        // Initialize lookup table.
		initTables( 512, 2000, mode, type );
	}
	
	/**
	 * Counts up to limit, sets active, counts down to 0 and clears it; one round trip takes 2 *
	 * limit + 2 calls.
	 */
	public final void adjustCounter( int limit, int index )
    {
        if( active[index] )
        {
            // Deactivate (reduce level).
            if( counters[index] > 0 )
                counters[index]--;
            else
                active[index] = false;
        }
        else if( !active[index]  )
        {
            // Activate (increase level).
            if( counters[index] < limit )
                counters[index]++;
            else
                active[index] = true;
        }
    } 
	
    public final void updateInterval( int speed, int index, int counter, int interval, boolean random ) 
    {
        int time;
        // Random interval.
        if( intervals[index] == -1 )
            do
            {
            	intervals[index] =  20 + Math.abs( GameState.random.nextInt() % interval );
            }
            while( intervals[index] > interval || intervals[index] < 20 );
        time = intervals[index];
        /*
         * Step the threshold level up or down based on the
         * "expired" state, like a counter running both ways.
         */
        if( expired[index] )
        {
            // Deactivate (reduce level).
            if( thresholds[index] > 0 )
                thresholds[index]--;
            else
                expired[index] = false;
        }
        else if( !expired[index] )
        {
            // Activate (increase level).
            if( thresholds[index] < time )
            	thresholds[index]++;
            else
                expired[index] = true;
        }
        /*
         * If the time has expired, proceed with the transition.
         * Otherwise, we compute the next interval.
         */
        if( expired[index] )
        {
        	adjustCounter( speed, index );
        }
        else
        {
        	active[index] = false;
                do
                {
                	intervals[index] =  20+ Math.abs( GameState.random.nextInt() % interval );
                }
                while( intervals[index] > interval || intervals[index] < 20 );
        }
    }
    
    public final boolean isActive( int index )
    {
    	return active[index];
    }
    
    public static long interpolateLong( int val, int target, long fct, long period)
    {
        // The product is taken in long because fct is long; val 10, target 30, fct 1, period 4
        // give 15.
        return ((long)(val + ((target - val) * fct / period)));
    }

	public static int[] interpolateStep( int originXV, int originYV, int originXM, int originYM, int targetXV, int targetYV, int finishT, byte type, boolean posR ) 
    {
		int[] result = new int[2];

        // Types 0 and 1 step only Y and take X from originXM; 2 and 3 step only X and take Y from
        // originYM; other types return the value unchanged.
        if( type == 0 || type == 1 )
        {
            result[1] = originYV;
            result[0] = originXM;

            if(originYV != targetYV)
                result[1] = originYV + (int) ((targetYV - originYV) / finishT);

        }
        else if( type == 2 || type == 3 )
        {
            result[0] = originXV;
            result[1] = originYM;

            if (originXV != targetXV)
                result[0] = originXV + (int) ((targetXV - originXV) / finishT);

        }
        else
        {
            result[0] = originXV;
            result[1] = originYV;
        }

        return result;
        
    }
    
    public static int[] interpolatePoint( int valuex, int valuey, int originx, int originy, int targetx, int targety, int finishTime, boolean mode ) 
    {
        // Steps truncate toward zero, so a distance smaller than finishTime never moves;
        // finishTime 0 divides by zero.
        return new int[] { valuex + (int) (((targetx - valuex) / finishTime)), valuey + ((int) ((targety - valuey) / finishTime))};
        
    }
    
    private static void initTables(int maxLinearTime, int maxAngularTime, int type, int density) 
	{
		int i;

		lookup = new int[160];

		// Set up the lookup table.
		for (i = 0; i < 160; i++) 
		{
			int rnd = GameState.random.nextInt() % (i + 1);
			if (rnd < 0) rnd += i + 1;
			// rnd lies in 0..i, so each entry is at most i * 128 / 160, below 128.
			lookup[i] = ((rnd % (i + 1)) << 7) / 160;
		}
		// isReady returns true from here on.
		readyLevel = 128;
	}
    
    public static boolean isReady() 
    {
        if( readyLevel < 128 )
        {
            return false;

        }
        
        return true;
    }
    
    /**
     * Computes dynamic offsets for a particular frame.
     *
     * @param current ID of the current frame.
     * @param effectTime distance between key-frames.
     * @param interval transition interval between key-frames.
     * @return an array with [0] extra x offsets, [1] extra y offsets
     */
    public final int[] computeOffsets( int current, int effectTime, int interval )
    {
        int intervalRate = current * 10000 / effectTime;

        int initialScale = 64;
        int fadeStep;
        int xoffset, yfocus;
        int yfocus_origin = 70;
        /* Dynamic phase, scale and shift.*/
        if( fade < 255 )
            this.fade += 4;
        this.scale = initialScale + (current * 512 / effectTime);
        this.shiftX = (interval * 6 * current) / effectTime;
        fadeStep = ((Sprites.sin[((128 + this.fade) % 512)] * 6) >> 16);
        this.phase += fadeStep;

        /* Computation of the offsets.*/
        xoffset = -(this.shiftX);
        yfocus = -((this.phase * 30) / 15);
        // current must stay below effectTime, or this divisor is zero. Shifts are scaled by 1024 /
        // (10000 - rate): at current 0 xoffset is 96, and halfway they are scaled by 1024 / 5000.
        intervalRate = 10000 - intervalRate;
        xoffset = 96 + ((xoffset << 10) / intervalRate);
        yfocus = yfocus_origin + ((yfocus << 10) / intervalRate);
        int[] result = {xoffset, yfocus};
        return result;
    }

    
}
