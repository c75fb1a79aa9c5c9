/*
 * Keeps a most-recent-first list of up to ten distinct search strings, stored through
 * UserSettingsManager under SEARCH_REQUESTS_LIST and reached through a lazily created singleton.
 */
package com.brimeto.core;

import java.util.ArrayList;

public class SearchHistory {
	private static SearchHistory instance = null;
	
	public static SearchHistory getInstance()
	{
		if (instance == null)
		{
			instance = new SearchHistory();
		}
		return instance;
	}
    
    private SearchHistory()
    {
        // Intentionally empty to avoid outside instantiating.
    }
    
    // Cloning this object is not allowed (singlton restrictions)
    @Override
    public Object clone() throws CloneNotSupportedException 
    {
        throw new CloneNotSupportedException();
    }
	
	/**
	 * Blank or whitespace-only text is ignored and null text throws from trim(); otherwise the
	 * trimmed text replaces any duplicate that differs only in case and moves to the front.
	 */
	public void addSearchRequest(String text)
	{
		boolean elementFounded = false;
        int elementIndex = -1;
		if(!text.trim().equals(""))
		{
			// trim request text
            text = text.trim();
					
			ArrayList<String> searchRequests = getSearchRequests();
            for (int i = 0; i < searchRequests.size(); i++) 
            {
                String item = searchRequests.get(i);
                if(text.toLowerCase().equals(item.toLowerCase()))
                {
                    elementFounded = true;
                    elementIndex = i;
                    break;
                }
            }
            
            if(elementFounded)
            {
                searchRequests.remove(elementIndex);
            }
            
            // Cap at nine before inserting so at most ten are saved: a full list of ten with no
            // duplicate loses its last, oldest entry, while removing a duplicate already brings it
            // to nine.
            if(searchRequests.size() > 9)
            {
                searchRequests = new ArrayList<String>(searchRequests.subList(0, 9));
            }
            
			// add to begin of list
			searchRequests.add(0, text);
					
			// save result
			saveSearchRequests(searchRequests);
		}
	}
	
	public ArrayList<String> getSearchRequests()
	{		
		return UserSettingsManager.getInstance().getStringList(UserSettingsManager.SettingsKeys.SEARCH_REQUESTS_LIST);
	}
	
	private void saveSearchRequests(ArrayList<String> items)
	{
		UserSettingsManager.getInstance().putStringList(UserSettingsManager.SettingsKeys.SEARCH_REQUESTS_LIST, items);
	}
}
