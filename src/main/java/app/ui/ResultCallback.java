package app.ui;

import java.util.ArrayList;

public interface ResultCallback
{
    public void onResult(ArrayList<Object[]> result, int placeIndices, long score);
}
