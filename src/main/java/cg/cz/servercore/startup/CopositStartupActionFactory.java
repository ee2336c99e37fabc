/*
 * Asks each child factory for its action, in order, and wraps the results in a single
 * CopositStartupAction. Null factories, null results and factories that throw are skipped, and one
 * bad factory does not stop the rest. For example, with three factories where the second throws
 * and the third returns null, the composite holds only the first action.
 */
package cg.cz.servercore.startup;

import cg.cz.servercore.IStartupAction;
import cg.cz.servercore.IStartupActionFactory;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CopositStartupActionFactory implements IStartupActionFactory {

    private final Log logger = LogFactory.getLog(CopositStartupActionFactory.class);

    private final IStartupActionFactory[] startupActionFactories;

    public CopositStartupActionFactory(IStartupActionFactory[] startupActionFactories) {
        this.startupActionFactories = startupActionFactories;
    }

    @Override
    public IStartupAction create() {
        ArrayList<IStartupAction> startupActions = new ArrayList<>();

        if(this.startupActionFactories !=null)
        {
            for (int i = 0; i<this.startupActionFactories.length;i++) {
                logger.info(String.format("preparing startup action %d/%d", i+1, this.startupActionFactories.length));
                try {
                    IStartupActionFactory startupActionFactory = this.startupActionFactories[i];
                    if(startupActionFactory != null){
                        IStartupAction startupAction = startupActionFactory.create();
                        if(startupAction!= null) {
                            startupActions.add(startupAction);
                        }
                    }
                }
                catch (Throwable ex){
                    logger.error(String.format("error during CopositStartupActionFactory.create|%s", ex.toString()));
                }
            }
        }

        // The result is never null. When no action survives, the array is empty and the composite
        // does nothing when performed.
        return new CopositStartupAction(startupActions.toArray(new IStartupAction[0]));
    }
}
