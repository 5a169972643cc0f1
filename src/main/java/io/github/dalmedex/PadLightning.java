/*
 * Keeps short-lived fingertip trails and tap strikes as plain line geometry for a caller to draw.
 * trail and lift feed per-id samples, strike adds a fixed-shape bolt of timed segments, and render
 * turns both into Segment and Head lists that segments() and heads() return until the next render.
 * All aging uses the caller's now: prune drops samples after TRAIL_MS and strikes after STRIKE_MS,
 * and fade maps age to alpha 255 down to 0. The returned lists are the internal ones, so render
 * and clear change them in place.
 */
package io.github.dalmedex;

import java.util.ArrayList;
import java.util.List;

/** Pure local lightning rasterizer for bounded, immediate-repeat-deduplicated fingertip samples. */
final class PadLightning {
    static final long TRAIL_MS = 340;
    static final long STRIKE_MS = 260;
    /**
     * MIN_STEP is the smallest move that adds a sample, TAIL caps the drawn length of one chain in
     * the same units, and MAX_TRAIL caps samples kept per id.
     */
    static final float MIN_STEP = 5f;
    static final float TAIL = 168f;
    static final int MAX_TRAIL = 8;
    static final int STRIKE_PARTS = 6;
    /**
     * One strike adds four bolt segments and two fork segments, so 18 holds three whole strikes.
     */
    static final int MAX_STRIKE = 18;

    /**
     * alpha is always 1..255 here, since render only adds segments whose fade is positive; strike
     * separates bolt pieces from trail pieces.
     */
    static final class Segment {
        final float x0, y0, x1, y1;
        final int alpha;
        final boolean strike;
        Segment(float x0,float y0,float x1,float y1,int alpha,boolean strike){this.x0=x0;this.y0=y0;this.x1=x1;this.y1=y1;this.alpha=alpha;this.strike=strike;}
    }
    /** A bright tip at the newest sample of a trail; its alpha fades with that sample's age. */
    static final class Head {
        final float x, y;
        final int alpha;
        Head(float x,float y,int a){this.x=x;this.y=y;this.alpha=a;}
    }

    private static final class Sample {
        /**
         * born is refreshed when a too-short move arrives; gap marks the sample that was newest at
         * lift, so the next sample for that id starts a new chain.
         */
        final int id; final float x,y; long born; boolean gap;
        Sample(int id,float x,float y,long t){this.id=id;this.x=x;this.y=y;born=t;}
    }
    private static final class Live {
        final float x0,y0,x1,y1; final long born;
        Live(float x0,float y0,float x1,float y1,long t){this.x0=x0;this.y0=y0;this.x1=x1;this.y1=y1;born=t;}
    }

    private final ArrayList<Sample> samples = new ArrayList<>();
    private final ArrayList<Live> strikes = new ArrayList<>();
    private final ArrayList<Segment> drawn = new ArrayList<>();
    private final ArrayList<Head> tips = new ArrayList<>();
    /**
     * Scratch lists reused by every render; their contents mean nothing between calls.
     */
    private final ArrayList<Sample> chain = new ArrayList<>();
    private final ArrayList<Integer> ids = new ArrayList<>();

    /**
     * Distinct ids are collected in first-seen order, so each id's trail is emitted once and all
     * trail segments come before strike segments in drawn.
     */
    void render(long now) {
        prune(now); drawn.clear(); tips.clear(); ids.clear();
        for (int i=0;i<samples.size();i++) {
            int id=samples.get(i).id; boolean seen=false;
            for (int j=0;j<ids.size();j++) if(ids.get(j)==id){seen=true;break;}
            if(!seen) ids.add(id);
        }
        for (int i=0;i<ids.size();i++) emitId(ids.get(i),now);
        for (int i=0;i<strikes.size();i++) {
            Live s=strikes.get(i); int a=fade(s.born,now,STRIKE_MS);
            if(a>0) drawn.add(new Segment(s.x0,s.y0,s.x1,s.y1,a,true));
        }
    }

    List<Segment> segments() { return drawn; }
    List<Head> heads() { return tips; }
    boolean alive(long now) { prune(now); return !samples.isEmpty()||!strikes.isEmpty(); }
    void clear() { samples.clear(); strikes.clear(); drawn.clear(); tips.clear(); }

    /**
     * A move under MIN_STEP returns false and keeps the old point but refreshes its born, so a
     * resting finger keeps its trail alive; from (10,10) to (13,13) the step is about 4.24 and is
     * dropped. After lift the check is skipped, so even the same point starts a new chain.
     */
    boolean trail(int id,float x,float y,long now) {
        Sample last=lastOf(id);
        if(last!=null && !last.gap){
            if(Math.hypot(x-last.x,y-last.y)<MIN_STEP){last.born=now;prune(now);return false;}
        }
        prune(now); samples.add(new Sample(id,x,y,now));
        int count=0; for(int i=0;i<samples.size();i++) if(samples.get(i).id==id) count++;
        // Samples stay in insertion order, so the first match is this id's oldest and is removed
        // until MAX_TRAIL remain.
        while(count>MAX_TRAIL){for(int i=0;i<samples.size();i++) if(samples.get(i).id==id){samples.remove(i);break;}count--;}
        return true;
    }
    /**
     * Only the newest sample is marked; if the id has none left, nothing happens.
     */
    void lift(int id){Sample s=lastOf(id); if(s!=null)s.gap=true;}

    void strike(float x,float y,long now) {
        // The hash depends on position and time, so the same tap at the same now always gives the
        // same bolt.
        prune(now); int h=mix(x,y,now);
        // The low 8 bits pick one of 256 directions; 64 gives 90 degrees.
        double angle=Math.toRadians((h&255)*360.0/256.0);
        float length=78f+((h>>>8)&15);
        float cos=(float)Math.cos(angle), sin=(float)Math.sin(angle), pxp=-sin,pyp=cos;
        float[] ox=new float[5], oy=new float[5]; ox[0]=x; oy[0]=y;
        for(int i=1;i<=4;i++){
            // Each inner point shifts sideways by a 4-bit field mapped to -7..8 and times 2.1; the
            // end point is left on the line so the bolt always ends length away.
            float j=(i==4)?0f:(((h>>>(8+i*4))&15)-7)*2.1f;
            ox[i]=x+cos*length*i/4f+pxp*j; oy[i]=y+sin*length*i/4f+pyp*j;
            addStrike(ox[i-1],oy[i-1],ox[i],oy[i],now);
        }
        // The fork leaves from the middle vertex, turning 1.15 radians left or right by the low
        // bit, with length 36 to 43.
        fork(ox[2],oy[2],angle+((h&1)==0?1.15:-1.15),36f+((h>>>22)&7),now,h>>>3);
    }

    private void emitId(int id,long now){
        chain.clear();
        for(int i=0;i<samples.size();i++){
            Sample s=samples.get(i); if(s.id!=id)continue;
            // A gap sample closes the chain, so a lifted and re-touched finger draws no line
            // joining its two strokes.
            if(!chain.isEmpty()&&chain.get(chain.size()-1).gap){emitChain(now);chain.clear();}
            chain.add(s);
        }
        emitChain(now);
    }
    /** Emits a newest-to-oldest tail truncated at TAIL; fading is a monotonic function of age. */
    private void emitChain(long now){
        if(chain.isEmpty())return;
        Sample lead=chain.get(chain.size()-1); int ah=fade(lead.born,now,TRAIL_MS);
        if(ah>0)tips.add(new Head(lead.x,lead.y,ah));
        // remaining is the length budget left; walking newest to oldest, a segment longer than it is
        // cut from the older end, so with 20 left and a 50-long segment r is 0.6 and the drawn
        // piece is 20 long.
        float remaining=TAIL;
        for(int i=chain.size()-1;i>0&&remaining>.5f;i--){
            Sample older=chain.get(i-1), newer=chain.get(i);
            // Near-zero segments are skipped without spending budget, which also keeps len out of
            // the division below.
            float len=(float)Math.hypot(older.x-newer.x,older.y-newer.y); if(len<.01f)continue;
            float sx=older.x,sy=older.y;
            if(len>remaining){float r=(len-remaining)/len; sx=older.x+(newer.x-older.x)*r; sy=older.y+(newer.y-older.y)*r; len=remaining;}
            // The older, dimmer end sets the segment's alpha.
            int a=Math.min(fade(older.born,now,TRAIL_MS),fade(newer.born,now,TRAIL_MS));
            if(a>0)drawn.add(new Segment(sx,sy,newer.x,newer.y,a,false));
            remaining-=len;
        }
    }

    /** Adds a deterministic two-part side branch starting on the bolt. */
    private void fork(float ox,float oy,double angle,float length,long now,int h){
        float cos=(float)Math.cos(angle),sin=(float)Math.sin(angle),pxp=-sin,pyp=cos;
        float lx=ox,ly=oy;
        for(int i=1;i<=2;i++){
            // Only the middle point is jittered, by a 4-bit field scaled by 1.8.
            float j=(i==2)?0f:(((h>>>(i*5))&15)-7)*1.8f;
            float nx=ox+cos*length*i/2f+pxp*j, ny=oy+sin*length*i/2f+pyp*j;
            addStrike(lx,ly,nx,ny,now); lx=nx; ly=ny;
        }
    }
    /**
     * At MAX_STRIKE the oldest segment is dropped before adding.
     */
    private void addStrike(float x0,float y0,float x1,float y1,long now){if(strikes.size()==MAX_STRIKE)strikes.remove(0);strikes.add(new Live(x0,y0,x1,y1,now));}
    private Sample lastOf(int id){for(int i=samples.size()-1;i>=0;i--)if(samples.get(i).id==id)return samples.get(i);return null;}
    /**
     * Backward loops keep removals from skipping entries; age equal to the life counts as expired,
     * matching fade returning 0.
     */
    private void prune(long now){for(int i=samples.size()-1;i>=0;i--)if(now-samples.get(i).born>=TRAIL_MS)samples.remove(i);for(int i=strikes.size()-1;i>=0;i--)if(now-strikes.get(i).born>=STRIKE_MS)strikes.remove(i);}
    /**
     * Linear fade: life 340 and age 85 give 255*255/340 = 191; a born at or after now gives 255.
     */
    private static int fade(long born,long now,long life){long age=now-born;if(age<=0)return 255;if(age>=life)return 0;return(int)(255L*(life-age)/life);}
    /**
     * The top bit is cleared so the result is never negative; callers read only fields of its
     * lower bits.
     */
    private static int mix(float x,float y,long salt){int h=Float.floatToIntBits(x)*-1640531527^Float.floatToIntBits(y)*-2048144789^(int)salt;h^=h>>>16;h*=2146121005;h^=h>>>15;return h&0x7fffffff;}
}
