/*
 * Supplies Typefaces for YO messages from font files under the assets folder "yo/". A fixed
 * dictionary maps display keys to file names. getTypeface loads a file the first time a key is
 * requested and caches it by that key. Removing the proxy empties the cache, and get() registers
 * the proxy on first use.
 */
package com.welrorel.chat.model;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.welrorel.coredata.MyFacade;

import java.util.HashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;

public class YoFontProxy extends Proxy
{
    // region Constants

    public static final String NAME = "fonts_proxy";

    // endregion

    // region Constructors

    public YoFontProxy()
    {
        super(NAME, null);
        _typefaces = new HashMap<>();
        _dict = new HashMap<>();

        // Keys are the file names without their extension, matching the font value from which
        // MessageSender strips four characters. Two entries map to .otf files, which this lookup
        // covers.
        _dict.put("04b", "04b.ttf");
        _dict.put("alien language", "alien language.ttf");
        _dict.put("amazing", "amazing.ttf");
        _dict.put("Balloons", "Balloons.ttf");
        _dict.put("bigattino", "bigattino.ttf");
        _dict.put("BOMB FONT", "BOMB FONT.ttf");
        _dict.put("caricature", "caricature.ttf");
        _dict.put("Cartoon Blocks Christmas", "Cartoon Blocks Christmas.ttf");
        _dict.put("Crown Doodle {denne}", "Crown Doodle {denne}.ttf");
        _dict.put("Denne's Aliens", "Denne's Aliens.ttf");
        _dict.put("Eyesis", "Eyesis.ttf");
        _dict.put("Guakala", "Guakala.otf");
        _dict.put("HeadintheCloudsBOLD", "HeadintheCloudsBOLD.ttf");
        _dict.put("HeartlandRegular", "HeartlandRegular.ttf");
        _dict.put("JI Balloon Caps", "JI Balloon Caps.ttf");
        _dict.put("McKloud Black", "McKloud Black.ttf");
        _dict.put("Motscroizes", "Motscroizes.ttf");
        _dict.put("Neko! Neko! (", "Neko! Neko! (.ttf");
        _dict.put("Pink Panda", "Pink Panda.ttf");
        _dict.put("PWWORLDSEND2112", "PWWORLDSEND2112.ttf");
        _dict.put("PWChristmasfont", "PWChristmasfont.ttf");
        _dict.put("Skinny Jeans Doodles", "Skinny Jeans Doodles.ttf");
        _dict.put("Space Game", "Space Game.otf");
        _dict.put("TastySundae", "TastySundae.ttf");
        _dict.put("YoungFolks", "YoungFolks.ttf");
    }

    // endregion

    // region Public Functions

    public static void register()
    {
        // No existing-proxy check is made here; get() makes that check before calling register().
        MyFacade.get().registerProxy(new YoFontProxy());
    }

    public static void remove()
    {
        MyFacade.get().removeProxy(NAME);
    }

    public static YoFontProxy get()
    {
        if (!MyFacade.get().hasProxy(NAME))
            register();

        return (YoFontProxy) MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister()
    {
        super.onRegister();
    }

    @Override
    public void onRemove()
    {
        super.onRemove();
        releaseTypefaces();
        LogUtil.d("remove all fonts.");
    }

    public String getFontNameFromKeyName(String key)
    {
        // A key missing from the dictionary is used as the file name itself, e.g. "Foo.ttf" loads
        // "yo/Foo.ttf".
        return _dict.containsKey(key) ? _dict.get(key) : key;
    }

    public Typeface getTypeface(String name)
    {
        Typeface tf;
        // The cache is keyed by the requested name, not the file, so "Guakala" and "Guakala.otf"
        // each load and cache their own Typeface.
        if (_typefaces.containsKey(name))
            tf = _typefaces.get(name);
        else
        {
            String fontPath = "yo/" + getFontNameFromKeyName(name);
            AssetManager asset = MyFacade.getContext().getAssets();
            tf = Typeface.createFromAsset(asset, fontPath);
            _typefaces.put(name, tf);
        }
        return tf;
    }

    public void releaseTypefaces()
    {
        // Clears only the map, so later getTypeface calls reload from assets.
        _typefaces.clear();
    }

    // endregion

    // region Private Fields

    private HashMap<String, Typeface> _typefaces;
    private HashMap<String, String> _dict;

    // endregion
}
