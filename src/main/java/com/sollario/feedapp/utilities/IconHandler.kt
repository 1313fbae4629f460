package com.sollario.feedapp.utilities

import android.content.res.Resources

class IconHandler {

    companion object{

        /**
         * getIcon(icon: String, iconFolder: String, packageName: String, resources: Resources)
         *
         * When an icon folder is given, the second segment of its path is appended to the icon name
         * before the drawable is looked up.
         * This will return the icon's resource id if it exists otherwise will return null
         */
        fun getIcon(icon:String, iconFolder: String, packageName:String, resources: Resources):Int?{

            // An empty folder skips the suffix and looks up the bare icon name.
            return if(iconFolder != ""){
                // split("/")[1] needs at least one "/" in iconFolder; a folder with no slash
                // throws IndexOutOfBoundsException. For "a/dark/x", "dark" is appended, so "home"
                // becomes "homedark".
                val iconName = icon + iconFolder.split("/")[1]
                returnIcon(
                    iconName,
                    iconFolder,
                    packageName,
                    resources
                )
            } else{
                returnIcon(
                    icon,
                    iconFolder,
                    packageName,
                    resources
                )
            }

        }

        /**
         * iconFolder is accepted but not used in the lookup; only the name and package decide the
         * result.
         */
        private fun checkIconExists(icon: String, iconFolder: String, packageName: String, resources: Resources):Boolean{
            //If reference is 0, item isn't found
            return resources.getIdentifier(icon, "drawable", packageName) != 0
        }

        private fun returnIcon(icon: String, iconFolder: String, packageName: String, resources: Resources):Int?{

             // getIdentifier runs twice when the drawable exists, once to test and once to fetch
             // the id.
             return if (checkIconExists(icon, iconFolder, packageName, resources)){
                resources.getIdentifier(icon, "drawable", packageName)
            } else{
                null
            }

        }
    }

}
