/*
 * Assembles the hot spare wizard from four parts: a Context holding the RAID manager and optional
 * group, a Completion that does the work, a button label map and a one-page list. The same group
 * decides whether both the completion and the page use the plain or the local title, so their
 * headings always match. Pages come from factories that receive the Wizard. The page and the
 * completion share the one context object, which lets the devices picked on the page reach
 * performFinish.
 */
package com.pelravex.hbaconfig.raid.wizard.hotspare;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.WizardPage;
import com.pelravex.wizard.basic.CompletionCallback;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

public final class WizardFactory
{
    /**
     * Loaded once per class and shared by the completion and the page.
     */
    private static final Icon ICON = ImageCache.getInsertBlueDiskImage();
    
    private static final String TITLE = "Create Hot Spares";
    private static final String LOCAL_HS_TITLE = "Create Local Hot Spares";
    
    public static Wizard< Context > createWizard(RaidManager raidManager,
                                                 RaidGroup group,
                                                 CompletionCallback complete,
                                                 ExecutorService executorService)
    {
        Context context =
                new Context(raidManager, group);
        
        Wizard.Completion< Context > completion =
                new Completion(context, (group == null ? TITLE : LOCAL_HS_TITLE), ICON, group, complete, executorService);
        
        // Keys name the button types given to the Wizard, each with null as its text. HELP is not
        // among them, whereas the migrate wizard lists it.
        final EnumMap< Wizard.ButtonType, String > buttonTypeToTextMap =
                new EnumMap<Wizard.ButtonType, String>(Wizard.ButtonType.class);
        
        buttonTypeToTextMap.put(Wizard.ButtonType.BACKWARD,
        			null);
        
        buttonTypeToTextMap.put(Wizard.ButtonType.FORWARD,
        			null);
        
        buttonTypeToTextMap.put(Wizard.ButtonType.EXIT,
        			null);
        
        buttonTypeToTextMap.put(Wizard.ButtonType.FINISH,
        			null);
        
        return new Wizard<Context>(buttonTypeToTextMap,
                                   context,
                                   createPageFactoriesList(context, group),
                                   completion);
    }
    
    /**
     * Builds a list with a single factory. Its title is recomputed from the same group test used
     * for the completion, so a null group yields "Create Hot Spares" on both.
     */
    private static List< Wizard.PageFactory< Context > > createPageFactoriesList(final Context context,
                                                                                 final RaidGroup group)
    {
        List< Wizard.PageFactory< Context > > pageFactories = new ArrayList<Wizard.PageFactory<Context>>();
        
        pageFactories.add(
                new Wizard.PageFactory< Context >()
                {
                    @Override
                    public WizardPage< Context > create(Wizard< Context > wizard)
                    {
                        String title = (group == null ? TITLE : LOCAL_HS_TITLE);
                        // A new page is made on each create call. It shares the context captured
                        // from createWizard.
                        return new SelectDevicesPage(wizard, context, title, ICON);
                    }
                }
        );
        
        return pageFactories;
    }
    
    /**
     * Private so the class is used only through its static method.
     */
    private WizardFactory()
    {
        
    }
}
