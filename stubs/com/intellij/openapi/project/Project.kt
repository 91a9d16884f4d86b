// Stand-in for the IntelliJ Platform API, which the IDE provides at run time: only the members
// that this project calls, with plain behaviour over the local file system.
package com.intellij.openapi.project

interface Project
