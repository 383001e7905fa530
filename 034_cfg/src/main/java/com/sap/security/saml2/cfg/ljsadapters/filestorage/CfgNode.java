/*
 * Treats a directory as one node of a configuration tree: its subdirectories are sub nodes and its
 * regular files are property sheets. The constructor refuses anything that is not an existing
 * directory, so each lookup or create method that wraps a child as a CfgNode or CfgPropertySheet
 * fails with CfgStorageException when the child has the wrong kind. Existence checks scan the
 * directory listing for an exact name and then test the file type. Deletion works depth-first and
 * reports failures only through warnings, never through exceptions.
 */
package com.sap.security.saml2.cfg.ljsadapters.filestorage;

import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements sub node of CfgStorage hierarchy
 *
 */
public class CfgNode {
    private static final Logger logger = LoggerFactory.getLogger(CfgNode.class);
    /**
     * The wrapped directory; it is set only after the constructor has checked that it exists and
     * is a directory.
     */
    private File node;

    /**
     * Constructor 
     * @param node directory file
     */
    public CfgNode(File node) throws CfgStorageException {
        // Precondition for every node: the path must already exist as a directory. A missing name
        // or a regular file makes the constructor throw.
        if (node.exists() && node.isDirectory()) {
            this.node = node;
        } else {
            throw new CfgStorageException("Configuration node specified with directory: " + node + " does not exist");
        }
    }

    /**
     * Absolute form of the directory path; callers use it in log messages.
     */
    public String getPath() {
        return node.getAbsolutePath();
    }

    /**
     * check the child node exists
     * @param subNode child node name
     * @return true if the node exists
     */
    public boolean existsSubNode(String subNode) {
        // Compares each listed name with equals, so the match is exact. A regular file with the
        // same name counts as absent. A null listing, which File.list returns on an I/O error or
        // when the path is no longer a directory, gives false.
        String[] children = node.list();
        if (children != null) {
            for (String child : children) {
                if (child.equals(subNode)) {
                    File childFile = new File(node, child);
                    if (childFile.isDirectory()) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * check the property sheet exists
     * @param name property sheet name
     * @return true if the property sheet exists
     */
    public boolean existsPropertySheet(String name) {
        // Mirror of existsSubNode: only a regular file matches, so a subdirectory of that name
        // gives false.
        String[] children = node.list();
        if (children != null) {
            for (String child : children) {
                if (child.equals(name)) {
                    File childFile = new File(node, child);
                    if (childFile.isFile()) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * creates property sheet
     * @param name property sheet name
     * @return CfgPropertySheet
     */
    public CfgPropertySheet createPropertySheet(String name) throws IOException, CfgStorageException {
        // createNewFile leaves an existing file and its content untouched. If a directory has this
        // name, the CfgPropertySheet constructor throws instead.
        File childFile = new File(node, name);
        childFile.createNewFile();
        return new CfgPropertySheet(childFile);
    }

    /**
     * returns property sheet
     * @param name property sheet name
     * @return
     * @throws IOException
     */
    public CfgPropertySheet getPropertySheet(String name) throws IOException, CfgStorageException {
        // Nothing is created here; the CfgPropertySheet constructor throws if no regular file of
        // that name exists.
        File childFile = new File(node, name);
        return new CfgPropertySheet(childFile);
    }

    /**
     * creates sub node
     * @param subNode sub node name
     * @return the created node
     */
    public CfgNode createSubNode(String subNode) throws CfgStorageException {
        File childNode = new File(node, subNode);
        // mkdir makes a single level and returns false if the name already exists, so callers
        // check existsSubNode first to avoid the exception.
        boolean isCreated = childNode.mkdir();
        if (!isCreated) {
            throw new CfgStorageException(
                    "Could not create sub configuration with name: " + subNode + " under directory: " + node);
        }
        return new CfgNode(childNode);
    }

    /**
     * returns sub node
     * @param subNode sub node name
     * @return
     */
    public CfgNode getSubNode(String subNode) throws CfgStorageException {
        // No creation here; the CfgNode constructor throws if the child directory is missing.
        File childNode = new File(node, subNode);
        return new CfgNode(childNode);
    }

    /**
     * return names of the all sub node
     * @return
     */
    public List<String> getAllSubNodeNames() {
        // Names come in listing order, which File.list leaves unspecified; CfgFileStorage sorts
        // them where order matters. An unreadable directory gives an empty list.
        List<String> result = new ArrayList<>();
        String[] children = node.list();
        if (children != null) {
            for (String child : children) {
                File childNode = new File(node, child);
                if (childNode.isDirectory()) {
                    result.add(child);
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * return names of the all property sheets
     * @return
     */
    public List<String> getAllPropertySheetNames() {
        // Regular files only, unsorted; an unreadable directory gives an empty list.
        List<String> result = new ArrayList<>();
        String[] children = node.list();
        if (children != null) {
            for (String child : children) {
                File childNode = new File(node, child);
                if (childNode.isFile()) {
                    result.add(child);
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * delete itself and all its child elements
     */
    public void delete() {        
        // A failed delete is only logged, so a caller such as deleteCfgObject returns normally
        // even when files remain.
        boolean isDeleted = deleteDirectory(node);
        if(!isDeleted && logger.isWarnEnabled()) {
            logger.warn("Could not delete configuration node: [{}]", node);
        }
    }
    
    /**
     * Children go before their directory because File.delete cannot remove a non-empty directory.
     * For a/b/x this deletes x, then b, then a. Recursion stops at the first failure and leaves
     * the remaining entries in place.
     */
    private boolean deleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        boolean isDeleted = deleteDirectory(file);
                        if(!isDeleted) {
                            if(logger.isWarnEnabled()) {
                                logger.warn("Could not delete directory: [{}]", file);
                            }
                            
                            return false;
                        }
                    } else {
                        boolean isDeleted = file.delete();
                        if(!isDeleted) {
                            if(logger.isWarnEnabled()) {
                                logger.warn("Could not delete file: [{}], contained in directory: [{}]", file, directory);
                            }
                            
                            return false;
                        }
                    }
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Nothing to delete - directory: [{}] does not exist", node);
            }
        }
        
        // For a directory that does not exist, delete returns false, so the result is false.
        return directory.delete();
    }

    /**
     * delete all files in the current directory
     */
    public void deleteContainedPropertySheets() {
        // Calls File.delete on each direct entry. That removes files and empty subdirectories,
        // while a non-empty subdirectory stays and produces a warning.
        File[] children = node.listFiles();
        if (children != null) {
            for (File file : children) {
                boolean isDeleted = file.delete();
                if (!isDeleted && logger.isWarnEnabled()) {
                    logger.warn("Could not delete property sheet contained in directory: [{}]", node);
                }
            }
        }
    }
    
    /**
     * delete property sheet
     * @param psName name of the property sheet to be deleted
     */
    public void deletePropertySheet(String psName) {
        File child = new File(node, psName);
        
        // A missing name or a directory is not an error here; it only produces a debug message.
        if (child.exists() && child.isFile()) {
            boolean isDeleted = child.delete();
            
            if (!isDeleted && logger.isWarnEnabled()) {
                logger.warn("Could not delete property sheet: [{}], contained in directory: [{}]", psName, node);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Nothing to delete - property sheet: [{}] does not exist in directory: [{}]", psName, node);
            }
        }
    }
}
