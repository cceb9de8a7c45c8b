package unnamed;

import javax.microedition.lcdui.Image;

public final class ProgressBar extends Widget
{
    public int percent;

	public ProgressBar(){
		super();
		percent = 0;
	}	
	
	/**
	 * The cached tile image is rebuilt whenever the bar height changes, since the tile must match
	 * bounds[3].
	 */
	public final void paintContent(Painter g)
    {
		Image loaderImage;
        GameCanvas gc = GameCanvas.getInstance();
        if(gc.cachedImages[4] == null 
        		|| gc.cachedImages[4] != null && gc.cachedImages[4].getHeight() != bounds[3])        	
        {
        	// rebuild the cached 16px tile for the current height
        	gc.cachedImages[4] = null;
        	loaderImage = gc.cachedImages[4] = Image.createImage(16, bounds[3]);
        	Painter cg = new Painter(loaderImage.getGraphics());        	                
    		cg.fillGradient(SettingsStore.counters, 0, 0, bounds[2], bounds[3], 
    				389, 8);
        }
        else{
        	loaderImage = gc.cachedImages[4];
        }
        
        int image_tile_draw = bounds[0];
        // Width scales linearly: 40 percent of a 200px bar fills 80px.
        int fill_width = percent * bounds[2] / 100;
        // filled part of the bar
        g.fillRect(bounds[0], bounds[1], fill_width, bounds[3]);
        // Tiles are laid every 16px across the filled width; the last may run past the fill end.
        while(image_tile_draw < bounds[0] + fill_width){
        	//paint set of tiles to bar (anchor 20 = LEFT | TOP)
            g.drawImage(loaderImage, image_tile_draw, bounds[1], 20);
            image_tile_draw += 16;
        }
    }
}
