package app.ui;

import app.ui.ScreenController.InputEvent;

public abstract class GameFragment {

    public abstract void onShow();
    public abstract void onHide();
    public abstract void onUpdate();
    public abstract void onRelease();
    public abstract void onDraw();

    public abstract void onSelect(float x, float y);
    public abstract void onClick2(float x, float y);

    public abstract void onDeselectAll();

    public abstract void onMove(float mx, float my, long dt);

    public void handleEvent(InputEvent event)
    {
        switch (event.type)
        {
            case Select:
                onSelect(event.x, event.y);
                break;
                case DeselectAll:
                onDeselectAll();
                break;
                case Click:
                    onClick2(event.x, event.y);
                    break;
                case Move:
                    onMove(event.x, event.y, event.time);
                    break;
            default:
                break;
        }
    }

    void nextFragment()
    {
        String next = getClass().getSimpleName();

        Logger.logTrace("TMP", "nextFragment= "+next);

        GameApp.getEngine().getCrashReporter().reportMessage(next);
    }
}
