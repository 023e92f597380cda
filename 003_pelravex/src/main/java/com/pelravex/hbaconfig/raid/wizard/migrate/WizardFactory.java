/*
 * Builds the migration wizard for one RAID group. It derives a title from the group name, wraps
 * the group in a Context, and creates a Completion, a button label map and two page factories. The
 * list order sets the page order: the configuration page first, then device selection. One title,
 * icon and context object flow to the completion and to both pages. The raidGroup argument must be
 * non-null, because its name is read at once.
 */
package com.pelravex.hbaconfig.raid.wizard.migrate;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.vda.RaidGroup;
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
     * Shared by the completion and both pages.
     */
    private static final Icon ICON =
            ImageCache.getBlueDisksArrowsImage();
    
    public static Wizard<Context> createWizard(RaidGroup raidGroup,
                                               CompletionCallback complete,
                                               ExecutorService executorService)
    {
        // Built once and reused. A group named "RG0" gives "Migrate RAID Group RG0" on the
        // completion and on each page.
        String title = "Migrate RAID Group " + raidGroup.getName();
        
        Context context =
                new Context(raidGroup);
        
        Wizard.Completion< Context > completion =
                new Completion(context,
                               title,
                               ICON,
                               complete,
                               executorService);
        
        // Unlike the hot spare wizard, this map also lists HELP. Every entry carries null as its
        // text.
        final EnumMap< Wizard.ButtonType, String > buttonTypeToTextMap =
                new EnumMap<Wizard.ButtonType, String>(Wizard.ButtonType.class);
        
            buttonTypeToTextMap.put(Wizard.ButtonType.HELP,
                                    null);
        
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
                                   createPageFactoriesList(context, title),
                                   completion);
    }
    
    /**
     * Both factories capture the same context and title. Each create call builds a new page bound
     * to the wizard it is given.
     */
    private static List< Wizard.PageFactory< Context > > createPageFactoriesList(final Context context, final String title)
    {
        List< Wizard.PageFactory< Context > > pageFactories = new ArrayList<Wizard.PageFactory<Context>>();
        
        pageFactories.add(
                new Wizard.PageFactory< Context >()
                {
                    @Override
                    public WizardPage< Context > create(Wizard< Context > wizard)
                    {
                        // First page, ConfiguratonPage, built on the shared context.
                        return new ConfiguratonPage(wizard, context, title, ICON);
                    }
                }
        );
        
        pageFactories.add(
                new Wizard.PageFactory< Context >()
                {
                    @Override
                    public WizardPage< Context > create(Wizard< Context > wizard)
                    {
                        // Second page, placed after configuration in the list.
                        return new SelectDevicesPage(wizard, context, title, ICON);
                    }
                }
        );
        
        return pageFactories;
    }
    
    /**
     * Private so the class is used only through createWizard.
     */
    private WizardFactory()
    {
        
    }
}
